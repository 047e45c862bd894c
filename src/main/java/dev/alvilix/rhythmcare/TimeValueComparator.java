/*
 * Orders RC_Data by a numeric key for sorting, with records that have no key placed first. For
 * items with a sub value the key is makeStartValue(), or else the value shifted by
 * RC_Data.ONEDAY_SECONDS. For other items the key is the value itself.
 */
package dev.alvilix.rhythmcare;

import java.util.Comparator;

public class TimeValueComparator implements Comparator<RC_Data> {

    @Override
    public int compare(RC_Data data1, RC_Data data2) {

        int val1,val2;


        if (data1.item.hasSubValue()){
            Number startValue1 = data1.makeStartValue();
            Number startValue2 = data2.makeStartValue();

            // without a start value, the value is shifted by one day (86400 seconds)
            if (startValue1 == null && data1.value != null)
                startValue1 = data1.value.intValue() + RC_Data.ONEDAY_SECONDS;
            if (startValue2 == null && data2.value != null)
                startValue2 = data2.value.intValue() + RC_Data.ONEDAY_SECONDS;

            // A missing key sorts before any present key, and two missing keys compare equal.
            if (startValue1 != null && startValue2 == null)
                return 1;
            else if (startValue1 == null && startValue2 != null)
                return -1;
            else if (startValue1 == null && startValue2 == null)
                return 0;

            else {
                // 比較対象を格納
                val1 = startValue1.intValue();
                val2 = startValue2.intValue();
            }
        }else{
            if (data1.value != null && data2.value == null)
                return 1;
            else if (data1.value == null && data2.value != null)
                return -1;
            else if (data1.value == null && data2.value == null)
                return 0;
            else {
                // intValue() drops fractions, so 3.7 and 3.2 compare as equal.
                val1 = data1.value.intValue();
                val2 = data2.value.intValue();
            }
        }

        // 比較して結果を返す
        return val1 < val2 ? -1 : val1 == val2 ? 0 : 1;

    }
}
