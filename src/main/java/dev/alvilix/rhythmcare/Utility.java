/*
 * Static helpers shared across the app, in three groups. The first is calendar arithmetic and
 * comparison using Calendar in the default time zone and locale. The second converts between dates
 * and text, such as yyyy-MM-dd strings and time-of-day strings. The third covers views and the
 * system: pixels, dialogs, animation, colors, HTML, and package or network queries. Most methods
 * take months in Calendar's 0-to-11 form; getMonthName takes 1 to 12, and getYMDtext adds one
 * before calling it. No method keeps state between calls, because Calendar and SimpleDateFormat
 * objects are made per call.
 */
package dev.alvilix.rhythmcare;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Utility {
    /**
     * month is 0-based, so 1 is February and 3, 5, 8 and 10 are the 30-day months. Any other
     * value, including out-of-range ones, gives 31. Leap years follow the Gregorian rule: year
     * 2000 gives 29 and 1900 gives 28.
     */
    static int getDays(int year, int month){
        if ( month == 3 || month == 5 || month == 8 || month == 10 ) {
            month = 30;
        } else
        if ( month == 1 ) {
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                month = 29;
            } else {
                month = 28;
            }
        } else {
            month = 31;
        }
        return month;
    }
    /**
     * Asks Calendar for the real length of the month that contains date, so leap years need no
     * separate rule.
     */
    public static int getDays(Date date){
        Calendar calendar = Calendar.getInstance(); // 指定日の月の日数を取得する
        calendar.setTime( date );
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    public static int getDOWNumber(int year, int month, int day) {
        // The calendar is lenient, so day 0 means the last day of the previous month, and month 12
        // rolls into the next year.
        GregorianCalendar gc = new GregorianCalendar(year, month, day);
        return gc.get(Calendar.DAY_OF_WEEK);
        /*
		Day of week.
		週の中で何番目の曜日かが1～7（日曜=1）で出力される。
		MONTHは0～11で指定する。
         */
    }
    public static int getDOWNumber(String dowext) {
        // Reads fixed positions of a yyyy-MM-dd string: the year from characters 0 to 3, the month
        // from 5 to 6 and the day from 8 to 9, with the month turned 0-based. A shorter string
        // throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        int year	= Integer.valueOf(dowext.substring(0,4));
        int month	= Integer.valueOf(dowext.substring(5,7))-1;
        int day		= Integer.valueOf(dowext.substring(8,10));
        GregorianCalendar gc = new GregorianCalendar(year, month, day);
        return gc.get(Calendar.DAY_OF_WEEK);
        /*
		Day of week.
		週の中で何番目の曜日かが1～7（日曜=1）で出力される。
         */
    }
    public static Date moveDay(int year, int month, int day, int iVal) {
        Calendar calendar = Calendar.getInstance();
        // set changes only year, month and day, so the time of day stays that of the current
        // moment. add then carries across month and year ends; for example, day 31 of month 11
        // plus one becomes day 1 of month 0 in the next year.
        calendar.set(year, month, day);
        calendar.add(Calendar.DAY_OF_MONTH, iVal);
        return calendar.getTime();
    }
    public static Date moveDay(Date date, int iVal) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, iVal);
        return calendar.getTime();
    }
    public static Date moveMonth(int year, int month, int day, int iVal) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        // Calendar.add keeps the day inside the target month, so adding one month to day 31 of
        // month 0 lands on the last day of month 1.
        calendar.add(Calendar.MONTH, iVal);
        return calendar.getTime();
    }
    public static Date moveMonth( Date date, int iVal) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, iVal);
        return calendar.getTime();
    }
    public static String getMonthStr(int year, int month) {
        // Adds one to the 0-based month, so month 11 ends in -12, which matches getMonthStr(Date).
        return String.format("%d-%02d", year, month+1);
    }
    public static String getMonthStr(Date date) {
        // Uses the default locale and time zone. A new formatter is made on each call, so no
        // SimpleDateFormat is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        return sdf.format(date);
    }
    public static String getDateStr(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }
    public static String getDateStrForCSV(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(date);
    }
    /**
     * category is a Calendar field constant such as Calendar.YEAR or Calendar.MONTH; MONTH comes
     * back 0-based.
     */
    public static int getNumFromDate(int category, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(category);
    }
    public static boolean isThisMonth( Date date ) {
        Calendar cal = Calendar.getInstance();
        // Today's year and month are read before setTime replaces the calendar's time.
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        cal.setTime(date);
        return (cal.get(Calendar.YEAR) == y && cal.get(Calendar.MONTH) == m) ? true : false;
    }
    /**
     * m is 0-based, like Calendar.MONTH.
     */
    public static boolean isToday(int y, int m, int d) {
        Calendar calendar = Calendar.getInstance();
        int year= calendar.get(Calendar.YEAR);
        int month= calendar.get(Calendar.MONTH);
        int day= calendar.get(Calendar.DAY_OF_MONTH);
        return (y == year && m == month && d == day) ? true : false;
    }
    public static boolean isToday(Date date) {
        Calendar calendar = Calendar.getInstance();
        int tYear= calendar.get(Calendar.YEAR);
        int tMonth= calendar.get(Calendar.MONTH);
        int tDay= calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(date);
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        return (y == tYear && m == tMonth && d == tDay) ? true : false;
    }
    /**
     * Subtracting one day through Calendar rolls over month and year ends, so on the first of a
     * month this checks the last day of the previous month. m is 0-based.
     */
    public static boolean isYesterday(int y, int m, int d) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1); // 一日前
        int year= calendar.get(Calendar.YEAR);
        int month= calendar.get(Calendar.MONTH);
        int day= calendar.get(Calendar.DAY_OF_MONTH);
        return (y == year && month == m && d == day) ? true : false;
    }
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values; 7 dp at
        // density 1.5 gives 10.5 + 0.5 = 11.
        int px = (int) (dp * scale + 0.5f);
        return px;
    }
    public static float pxToDp(Context context, int px) {
        // No rounding, so the fraction is kept.
        float dp = px / context.getResources().getDisplayMetrics().density;
        return dp;
    }
    /**
     * Only packages with a launcher activity are found, because the query matches MAIN activities
     * in the LAUNCHER category. The loop stops at the first match.
     */
    public static boolean isInstalled(Context context, String pacageName)  {
        boolean isInstalled = false;
        // category を設定
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // intent に一致するアプリケーションを取得
        final List<ResolveInfo> appInfo = context.getPackageManager().queryIntentActivities(mainIntent, 0);

        for (ResolveInfo ri : appInfo) {

            ActivityInfo ai = ri.activityInfo;
            if (ai.packageName.equals(pacageName)) {
                isInstalled = true;
                break;
            }
        }
        return isInstalled;
    }
    public static void showDialog(Context context, String message, String positive, String negative, DialogInterface.OnClickListener listener) {
        // ダイアログの設定
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setMessage(message);
        // One listener serves both buttons. It can tell them apart by its which argument,
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        ad.setPositiveButton(positive,listener);
        ad.setNegativeButton(negative,listener);
        ad.show();
    }
    public static boolean compareDateStr(String str1, String str2) {
        // Removing the dashes turns yyyy-MM-dd into an eight-digit number whose order matches date
        // order, given zero-padded fields. The result is true only when str1 is strictly earlier,
        // so equal dates give false.
        int num1 = Integer.parseInt( str1.replaceAll("-", "") );
        int num2 = Integer.parseInt( str2.replaceAll("-", "") );
        return (num1 < num2) ? true : false;
    }
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives null, and so false.
        return (ni != null) ? cm.getActiveNetworkInfo().isConnected() : false;
    }
    /**
     * Returns null after printing the stack trace when the text does not parse, so callers must
     * check for null. The formatter is lenient, so an overflowing month or day rolls into the next
     * month or year.
     */
    public static Date getDateFromText(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date	date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
    /**
     * dic must map the key to an Integer. A missing key makes the unboxing throw
     * NullPointerException.
     */
    public static int getTopBoxColor(HashMap<String, Object> dic, boolean isOn) {
        int boxColor = isOn
                ? (Integer)dic.get("baseColorBright")
                : (Integer)dic.get("baseColor");
        return boxColor;
    }
    public static int getStatusBarColor(int originalColor) {
        // Adds 0.1 to saturation and takes 0.05 from brightness, giving a slightly deeper shade of
        // the same hue.
        return Utility.shiftColor(originalColor, 0.0f,0.1f,-0.05f);
    }
    public static GradientDrawable getGradient( HashMap<String, Object> dic, boolean isOn ) {
        GradientDrawable gradient;
        // The on state runs from baseColorBright to baseColor, and the off state from baseColor to
        // baseColorDark, both left to right. All three keys must hold Integers.
        if (isOn) {
            gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {
                            (Integer)dic.get("baseColorBright"),
                            (Integer)dic.get("baseColor")
                    });
        } else {
            gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {
                            (Integer)dic.get("baseColor"),
                            (Integer)dic.get("baseColorDark")
                    });
        }
        return gradient;
    }

    /**
     * Both dates are cut to local midnight before subtracting. The result is positive when dateA
     * is later, rounded to whole days, so an hour lost or gained to daylight saving counts no day.
     */
    public static int getDayDiff( Date dateA, Date dateB ) {
        // For example, dateA at 09:00 one day and dateB at 23:00 the day before are 10 hours
        // apart, but after truncation they give 1.
        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime( dateA );
        calendarA.set( Calendar.HOUR_OF_DAY,0);
        calendarA.set( Calendar.MINUTE,0);
        calendarA.set( Calendar.SECOND,0);
        calendarA.set( Calendar.MILLISECOND,0);
        Date aDate = calendarA.getTime();
        Calendar calendarB = Calendar.getInstance();
        calendarB.setTime( dateB );
        calendarB.set( Calendar.HOUR_OF_DAY,0);
        calendarB.set( Calendar.MINUTE,0);
        calendarB.set( Calendar.SECOND,0);
        calendarB.set( Calendar.MILLISECOND,0);
        Date bDate = calendarB.getTime();
        return (int)Math.round((aDate.getTime() - bDate.getTime() )  /(1000.0 * 60 * 60 * 24) );
    }

    /**
     * Counts months as year*12 + month and subtracts, ignoring days. Month 0 of one year against
     * month 11 of the year before gives 1.
     */
    public static int getMonthDiff( Date dateA, Date dateB ) {
        Calendar calendarA = Calendar.getInstance();
        calendarA.setTime( dateA );
        int countA = calendarA.get( Calendar.YEAR )*12 + calendarA.get(Calendar.MONTH);
        Calendar calendarB = Calendar.getInstance();
        calendarB.setTime( dateB );
        int countB = calendarB.get( Calendar.YEAR )*12 + calendarB.get(Calendar.MONTH);
        return (countA - countB );
    }
    /**
     * Seconds since local midnight, with seconds dropped when needsSec is false; 13:05:30 gives
     * 47130, or 47100.
     */
    public static int getCurrentTime(boolean needsSec) {
        Calendar cal = Calendar.getInstance();
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        return needsSec
                ? 60*60*h +60*m +s
                : 60*60*h +60*m;
    }
    public static boolean isSameDay( Date date1, Date date2 ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        int y1 = calendar.get(Calendar.YEAR);
        int m1 = calendar.get(Calendar.MONTH);
        int d1 = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(date2);
        int y2 = calendar.get(Calendar.YEAR);
        int m2 = calendar.get(Calendar.MONTH);
        int d2 = calendar.get(Calendar.DAY_OF_MONTH);
        return (y1==y2 && m1==m2 && d1==d2)? true : false;
    }
    public static boolean isSameMonth( Date date1, Date date2 ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        int y1 = calendar.get(Calendar.YEAR);
        int m1 = calendar.get(Calendar.MONTH);
        calendar.setTime(date2);
        int y2 = calendar.get(Calendar.YEAR);
        int m2 = calendar.get(Calendar.MONTH);
        return (y1==y2 && m1==m2) ? true : false;
    }
    public static boolean isSameYear( Date date1, Date date2 ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        int y1 = calendar.get(Calendar.YEAR);
        calendar.setTime(date2);
        int y2 = calendar.get(Calendar.YEAR);
        return (y1==y2) ? true : false;
    }
    /**
     * weekday takes Calendar.SUNDAY to Calendar.SATURDAY, the 1-to-7 values that getDOWNumber
     * returns. Any other value gives an empty string.
     */
    public static String getWeekdayName(Context context, int weekday, boolean full) {
        Resources res = context.getResources();
        String text = "";
        switch (weekday) {
            case Calendar.SUNDAY:
                text = full ? res.getString(R.string.sunday) : res.getString(R.string.sun);
                break;
            case Calendar.MONDAY:
                text = full ? res.getString(R.string.monday) : res.getString(R.string.mon);
                break;
            case Calendar.TUESDAY:
                text = full ? res.getString(R.string.tuesday) : res.getString(R.string.tue);
                break;
            case Calendar.WEDNESDAY:
                text = full ? res.getString(R.string.wednesday) : res.getString(R.string.wed);
                break;
            case Calendar.THURSDAY:
                text = full ? res.getString(R.string.thursday) : res.getString(R.string.thu);
                break;
            case Calendar.FRIDAY:
                text = full ? res.getString(R.string.friday) : res.getString(R.string.fri);
                break;
            case Calendar.SATURDAY:
                text = full ? res.getString(R.string.saturday) : res.getString(R.string.sat);
                break;
        }
        return text;
    }
    /**
     * Unlike Calendar, month here runs from 1 to 12. Other values give an empty string.
     */
    public static String getMonthName(Context context, int month) {
        Resources res = context.getResources();
        String text = "";
        switch (month) {
            case 1:
                text = res.getString(R.string.month_01);
                break;
            case 2:
                text = res.getString(R.string.month_02);
                break;
            case 3:
                text = res.getString(R.string.month_03);
                break;
            case 4:
                text = res.getString(R.string.month_04);
                break;
            case 5:
                text = res.getString(R.string.month_05);
                break;
            case 6:
                text = res.getString(R.string.month_06);
                break;
            case 7:
                text = res.getString(R.string.month_07);
                break;
            case 8:
                text = res.getString(R.string.month_08);
                break;
            case 9:
                text = res.getString(R.string.month_09);
                break;
            case 10:
                text = res.getString(R.string.month_10);
                break;
            case 11:
                text = res.getString(R.string.month_11);
                break;
            case 12:
                text = res.getString(R.string.month_12);
                break;
        }
        return text;
    }
    public static String getYMDtext(Context context, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        String result;
        // The language resource selects the word order. The Japanese form gives year, month name
        // and day; any other value gives month name, day and year.
        if (context.getResources().getString(R.string.language).equals("japanese")) {
            result = y + "年" + getMonthName(context, m+1) + d + "日";
        } else {
            result = getMonthName(context, m+1) + ". " + d + ", " + y;
        }
        return result;
    }
    /**
     * num is seconds since midnight. Hours are not wrapped at 24, so 90000 gives 25:00'00, or
     * 25:00 without seconds. A fixed locale keeps the digit format the same on every device.
     */
    public static String getTimeText( int num, boolean needsSec ) {
        return needsSec
                ? String.format(Locale.JAPAN, "%02d:%02d'%02d", num/3600, (num/60)%60, (num%60) )
                : String.format(Locale.JAPAN, "%02d:%02d", num/3600, (num/60)%60)
                ;
    }
    public static void shakeView(Context context, View v , Animation.AnimationListener listener) {
        // A null view is ignored. The view slides between -7 and +7 dp, each pass taking 50 ms. A
        // repeat count of 6 with REVERSE plays 7 passes back and forth, about 350 ms in all.
        if ( v != null ) {
            int dist = dpToPx(context, 7);
            Animation anim = new TranslateAnimation(-dist, dist, 0, 0);
            anim.setDuration(50);
            anim.setRepeatCount(6);
            anim.setRepeatMode(Animation.REVERSE);
            if (listener != null) anim.setAnimationListener(listener);
            v.startAnimation(anim);
        }
    }
    /**
     * Returns the current time of day in seconds for a tap on the shown date, and needsSec on the
     * item decides whether seconds count. Yesterday is worked out from a fresh Date, separately
     * from the calendar read above. For example, at 01:00 with yesterday shown the result is 3600
     * + ONEDAY_SECONDS; for any other date it is 3600.
     */
    public static int tapTime( RC_Data data, Date currentDate ) {
        Calendar calendar = Calendar.getInstance();
        int hour	= calendar.get(Calendar.HOUR_OF_DAY);
        int minute	= calendar.get(Calendar.MINUTE);
        int second	= calendar.get(Calendar.SECOND);
        int val	= (data.item.needsSec())
                ? hour*60*60 + minute*60 + second
                : hour*60*60 + minute*60;
        calendar.setTime(currentDate);
        int y		= calendar.get(Calendar.YEAR);
        int m		= calendar.get(Calendar.MONTH);
        int d		= calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1);
        int yYear	= calendar.get(Calendar.YEAR);
        int yMonth	= calendar.get(Calendar.MONTH);
        int yDay	= calendar.get(Calendar.DAY_OF_MONTH);
        boolean isYesterday = (y==yYear && yMonth==m && d==yDay ) ? true:false;
        // 表示日が昨日なら24時間分加算する
        if ( isYesterday ) {
            Log.d("", "____________ isYesterday:"+isYesterday);
            val += RC_Data.ONEDAY_SECONDS;
        }
        return val;
    }

    public static String makeHtmlText(String text, int color, boolean isSmall) {
        // Integer.toHexString gives eight digits for a color whose alpha is at least 0x10, and
        // substring(2) drops the alpha pair, leaving RRGGBB. For example, 0xFF336699 becomes
        // ff336699, then 336699.
        String c = Integer.toHexString(color).substring(2);
        return ( isSmall
                ? String.format("<font color='#%s'><small>%s</small></font>",c,text)
                : String.format("<font color='#%s'>%s</font>",c,text) );
    }

    @SuppressLint("NewApi")
    public static Spanned fromHtml(String html) {
        // API 24 and later take a mode flag. LEGACY mode keeps the block spacing of the
        // single-argument form used below.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * hue is in degrees; the other two are offsets on HSV saturation and value, which run from 0
     * to 1. Color.HSVToColor pins out-of-range results and returns an opaque color, so the input
     * alpha is lost.
     */
    public static int shiftColor(int color, float hue, float chroma, float brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] += hue;
        hsv[1] += chroma;
        hsv[2] += brightness;
        return Color.HSVToColor(hsv);
    }

    /**
     * Returns 0 when the package lookup fails. versionCode is the integer code, not the version
     * name.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();

        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
