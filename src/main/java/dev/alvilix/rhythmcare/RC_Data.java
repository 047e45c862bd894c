/*
 * Holds one recorded entry for an item (an optional main and sub number, a text value, and flags
 * for child rows and editing) and formats it for display. Time values are seconds of the day. The
 * duration methods shift both ends forward by up to a day so that a span crossing midnight comes
 * out positive. Text helpers choose between a formatted number, a zero-shaped null word and an "x"
 * placeholder for half-entered pairs, and the HTML builders color each part by sign or presence.
 */
package dev.alvilix.rhythmcare;

import android.graphics.Color;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class RC_Data implements Serializable {
	private static final long serialVersionUID = 9073721986996773314L;
	/**
	 * 86400 seconds, used to push times past midnight when computing spans.
	 */
	public static final int ONEDAY_SECONDS = 60*60*24;

	public ItemInfo item;
	/**
	 * NumbersBundle treats a negative id as meaning no stored record.
	 */
	public long id;
	public Date date;
	public Number value;
	public Number subValue;
	public String textValue;
	public boolean isChildData;
	/**
	 * When true, timestamp items show clock text instead of raw seconds, and their null word takes
	 * the clock form.
	 */
	public boolean inputting = false;
	public String extra;

	public RC_Data(ItemInfo item, long id, Date date, Number value, Number subValue, String textValue, String extra) {
		this.item = item;
		this.id = id;
		this.date = date;
		this.value = value;
		this.subValue = subValue;
		this.textValue = textValue;
		this.extra = extra;
	}

	/**
	 * Copies every field except inputting, which is left at false; item and date are shared, not
	 * copied.
	 */
	public RC_Data duplicate() {
		RC_Data rc = new RC_Data(item, id, date, value, subValue, textValue, extra);
		rc.isChildData = isChildData;
		return rc;
	}

	/**
	 * A span of 3725 seconds gives 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5, so the text is
	 * "01:02'05" with seconds or "01:02" without.
	 */
	public String getTimeDiffText() {
		String text;
		if (value != null && subValue != null) {
			int dif = getTimeDiff();
			if (item.needsSec()) {
				text = String.format(Locale.JAPAN, "%02d:%02d'%02d", dif/3600, (dif/60)%60, dif%60);
			} else {
				text = String.format(Locale.JAPAN, "%02d:%02d", dif/3600, (dif/60)%60);
			}
		} else if (isPending()) {
			text = getUninputWord();
		} else {
			text = getNullWord();
		}
		return text;
	}

	/**
	 * Zero when either end is missing.
	 */
	public int getTimeDiff() {
		int difTime = 0;
		if (value != null && subValue != null) {
			Number end = makeEndValue();
			Number start = makeStartValue();
			difTime = end.intValue() - start.intValue();
		}
		return difTime;
	}

	/**
	 * Time items use the seconds span; other items return sub minus main as a double, so main 60.5
	 * and sub 58.0 give -2.5.
	 */
	public Number getDiff() {
		Number difValue = null;
		if (value != null && subValue != null) {
			if (item.isTime()) {
				difValue = getTimeDiff();
			} else {
				difValue = subValue.doubleValue() - value.doubleValue();
			}
		} else {
			difValue = null;
		}
		return difValue;
	}

	public String getChildValueText() {
		String text;
		if (item.hasMultiAndSubValue()) {
			if (item.isTime()) {
				// Time pairs show "start - end" with the span on a second line.
				text = getValueText()+" - "+getSubValueText()+"\n( "+getTimeDiffText()+" )";
			} else {
				text = getValueText()+" / "+getSubValueText();
			}
		} else if (item.hasSubValue()){
			text = getValueText()+" / "+getSubValueText();
		} else {
			text = getValueText();
		}

		return text;
	}

	public String getValueText() {
		String actText = "";
		// For paired items, a missing main value shows the placeholder while only one side is
		// entered, and the null word otherwise.
		if (item.hasSubValue()) { // 両方を持つ場合
			if (value == null) {
				if (isPending()) { // 未入力
					actText = getUninputWord();
				} else {
					actText = getNullWord();
				}
			} else {
				actText = numberToText(value);
			}
		} else if (item.dataType == ItemInfo.DT_TEXT) { // テキストの場合
			actText = textValue;
		} else if (item.dataType == ItemInfo.DT_CHECK_BOX) { // 達成率の場合
			if (value == null) {
				actText = "Not Yet.";
			} else if (value.intValue() == 0) {
				actText = "Not Done.";
			} else if (value.intValue() == 1) {
				actText = "DONE!";
			}
		} else {
			if (value == null) {
				actText = getNullWord();
			} else {
				actText = numberToText(value);
			}
		}
		return actText;
	}

	public String getSubValueText() {
		String actText;
		if (isPending()) { // 未入力
			actText = (subValue == null ? getUninputWord() : numberToText(subValue));
		} else {
			actText = (subValue == null ? getNullWord() : numberToText(subValue));
		}
		return actText;
	}

	/**
	 * Timestamp items show raw seconds in a row and clock text only inline or while inputting.
	 * Decimals use two places, so 3.14159 becomes "3.14".
	 */
	private String numberToText(Number val) {
		String text;
		if (item.dataType == ItemInfo.DT_TIME_STAMP_HM || item.dataType == ItemInfo.DT_TIME_STAMP_HMS) {
			if (isChildData || inputting) { // インライン表示
				text = Utility.getTimeText(val.intValue(), item.needsSec());
			} else {
				text = ""+val.intValue();
			}
		} else {
			if (item.isTime()) { // 通常の時間
				text = Utility.getTimeText(val.intValue(), item.needsSec());
			} else {
				if (item.isInteger()) {
					text = ""+val.intValue();
				} else {
					text = String.format(Locale.JAPAN, "%4.2f", val.doubleValue());
				}
			}
		}
		return text;
	}


	/**
	 * Text for a missing number: zeros shaped like the value's format, or a bare "0" for timestamp
	 * items shown in a row.
	 */
	public String getNullWord() {
		String text;
		if (item.isTime()) { // 時間のタイプの場合
			if (item.dataType == ItemInfo.DT_TIME_STAMP_HM || item.dataType == ItemInfo.DT_TIME_STAMP_HMS) {
				if (!isChildData && !inputting) {
					text = "0"; // 行内の場合
				} else if (item.needsSec()) {
					text = "00:00'00";
				} else {
					text = "00:00";
				}
			} else {
				if (item.needsSec()) {
					text = "00:00'00";
				} else {
					text = "00:00";
				}
			}
		} else if (item.isInteger()) {
			text = "0";
		} else {
			text = "0.00";
		}
		return text;
	}

	public String getUninputWord() {
		String text;
		if (item.isTime()) {
			if (item.needsSec()) {
				text = "xx:xx'xx";
			} else {
				text = "xx:xx";
			}
		} else if (item.isInteger()) {
			text = "xxx";
		} else {
			text = "x.xx";
		}
		return text;
	}

	public boolean existsData() {
		return (value != null || subValue != null || (textValue!=null && !textValue.equals("")));
	}

	public boolean existsValue() {
		return (value != null || subValue != null);
	}

	/**
	 * A check box counts 1 only when ticked. Other items count each present number, plus the text
	 * for text items, so a pair with one side entered counts 1.
	 */
	public int getRecordCount() {
		int count;
		if (item.dataType == ItemInfo.DT_CHECK_BOX) {
			count = (value!=null && value.intValue()>0) ? 1 : 0;
		} else {
			count = (value==null ? 0 : 1) + (subValue==null ? 0 : 1);
			if (item.dataType == ItemInfo.DT_TEXT) count += (textValue==null ? 0 : 1);
		}
		return count;
	}

	/**
	 * Multi-value items can be pending only in child rows; in every pending case, exactly one part
	 * is recorded.
	 */
	public boolean isPending() { // only one of the two values has been entered
		boolean pendingFlag = true;
		if (item.hasMultiAndSubValue()) {
			if (isChildData) {
				pendingFlag = (getRecordCount() == 1);
			} else {
				pendingFlag = false;
			}
		} else if (item.hasSubValue()){
			pendingFlag = (getRecordCount() == 1);
		} else {
			pendingFlag = false;
		}
		return pendingFlag;
	}

	/**
	 * Example: value 82800 (23:00) and subValue 3600 (01:00) give start 82800 and end 90000, a
	 * 7200-second span. Value 3600 and subValue 7200 shift both ends by a day, giving 90000 and
	 * 93600. A subValue of 0 is treated as midnight, so the end becomes 172800.
	 */
	public Number makeStartValue() {
		Number startValue = null;
		if (value != null && subValue != null) {
			if (value.intValue() > subValue.intValue()) {
				if (subValue.intValue() == 0) {
					startValue = value.intValue() + ONEDAY_SECONDS;
				} else {
					startValue = value.intValue();
				}
			} else {
				startValue = value.intValue() + ONEDAY_SECONDS;
			}
		}
		return startValue;
	}

	public Number makeEndValue () {
		Number endValue = null;
		if (value != null && subValue != null) {
			if (subValue.intValue() == 0) {
				endValue = ONEDAY_SECONDS*2;
			} else {
				endValue = subValue.intValue() + ONEDAY_SECONDS;
			}
		}
		return endValue;
	}

	/**
	 * Each side is colored minusColor when negative and plusColor otherwise, dark gray when only
	 * that side is missing, and light gray when both are missing; the result is HTML markup.
	 */
	public String makeDualValueText(int plusColor, int minusColor) {
		String separator = "<font color='SILVER'> / </font>";
		int fontColor_Value;
		int fontColor_sValue;
		if (value == null && subValue == null) {
			fontColor_Value = Color.LTGRAY;
			fontColor_sValue = Color.LTGRAY;
		} else if (value == null) {
			fontColor_Value = Color.DKGRAY;
			fontColor_sValue = (subValue.doubleValue() < 0.0) ? minusColor : plusColor;
		} else if (subValue == null) {
			fontColor_Value = (value.doubleValue() < 0.0) ? minusColor : plusColor;
			fontColor_sValue = Color.DKGRAY;
		} else {
			fontColor_Value = (value.doubleValue() < 0.0) ? minusColor : plusColor;
			fontColor_sValue = (subValue.doubleValue() < 0.0) ? minusColor : plusColor;
		}
		String actText = Utility.makeHtmlText(getValueText(), fontColor_Value, false)
				+separator+Utility.makeHtmlText(getSubValueText(), fontColor_sValue, false);
		return actText;
	}

	/**
	 * Each end uses baseColor when present, dark gray when only that end is missing, and light
	 * gray when both are missing.
	 */
	public String makeTimeZoneText(boolean forList, int baseColor) {
		int fontColor_Value;
		int fontColor_sValue;
		if (value == null) {
			if (subValue == null) {
				fontColor_Value = Color.LTGRAY;
			} else {
				fontColor_Value = Color.DKGRAY;
			}
		} else {
			fontColor_Value = baseColor;
		}
		if (subValue == null) {
			if (value == null) {
				fontColor_sValue = Color.LTGRAY;
			} else {
				fontColor_sValue = Color.DKGRAY;
			}
		} else {
			fontColor_sValue = baseColor;
		}
		String actText = Utility.makeHtmlText(getValueText(), fontColor_Value, false)
				+"<font color=\"SILVER\"> - </font>"
				+Utility.makeHtmlText(getSubValueText(), fontColor_sValue, false);
		// Appends the span, on a new line for child rows and after a comma otherwise, in gray only
		// once both ends exist.
		if (forList) {
			int fontColor;
			if (value == null || subValue == null) {
				fontColor = Color.LTGRAY;
			} else {
				fontColor = Color.GRAY;
			}
			actText += (isChildData ? "<br>" : ", ")
					+Utility.makeHtmlText(getTimeDiffText(), fontColor, false);
		}
		return actText;
	}
}
