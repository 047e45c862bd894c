/*
 * Carries one record into a number picker. The constructor copies the given RC_Data into a new
 * object, so field edits leave the caller's object untouched. It then decides whether the picker
 * creates or edits, picks the input format from the item type, and prepares display text.
 * setCurrentValue later writes each picked number into the copy, to the sub value or the main
 * value depending on subValueIsSelected.
 */
package dev.alvilix.rhythmcare;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

	public class NumbersBundle implements Serializable {
		// data type
		public static final int DATA_TYPE_WEIGHT = 1;
		public static final int DATA_TYPE_BFP = 2;
		// number type
		public static final int NUMBER_TYPE_INTEGER = 1;
		public static final int NUMBER_TYPE_DECIMAL = 2;
		public static final int NUMBER_TYPE_TIME_HM = 4;
		public static final int NUMBER_TYPE_TIME_HMS = 5;
		public static final int NUMBER_TYPE_STARS = 6;
		// task
		public static final int PICKER_TASK_NEW = 1;
		public static final int PICKER_TASK_EDIT = 2;
		public static final int PICKER_TASK_DELETE = 3;

		private static final long serialVersionUID = -4016364708933465081L;
		public RC_Data data;
	    public String valueText = null;
	    public String subValueText = null;
		/**
		 * Selects which of the two numbers setCurrentValue writes; false means the main value.
		 */
		boolean subValueIsSelected = false;
		public int startPos = 0;
		public int endPos = 0;
		public List<RC_Data> childList;
		public int task;
		public int numberType;

	    public NumbersBundle(Context context, RC_Data _rcData) {
	    	data = new RC_Data(_rcData.item, _rcData.id, _rcData.date, _rcData.value, _rcData.subValue, _rcData.textValue, _rcData.extra);
	    	data.isChildData = _rcData.isChildData;
	    	data.inputting = true; // for WHOLE time text
	    	// Child rows always edit and multi-value items always add a new entry. Otherwise a
	    	// negative id means no stored record exists yet, so the task is new.
	    	if (_rcData.isChildData) {
				this.task = NumbersBundle.PICKER_TASK_EDIT;
			} else if (_rcData.item.hasMultiValue()) {
				this.task = NumbersBundle.PICKER_TASK_NEW;
            } else {
                if (_rcData.id < 0) { // 何も値がない場合
                    this.task = NumbersBundle.PICKER_TASK_NEW;
                } else {
                    this.task = NumbersBundle.PICKER_TASK_EDIT;
                }
            }
			// Time items are checked first, then five-star ratings, then integer versus decimal.
			if (_rcData.item.isTime()) {
				if (_rcData.item.needsSec()) {
					this.numberType = NUMBER_TYPE_TIME_HMS;
				} else {
					this.numberType = NUMBER_TYPE_TIME_HM;
				}
			} else if (_rcData.item.dataType == ItemInfo.DT_FIVE_STARS) { // star rating
				this.numberType = NUMBER_TYPE_STARS;
			} else {
				this.numberType = (_rcData.item.isInteger() ? NUMBER_TYPE_INTEGER : NUMBER_TYPE_DECIMAL);
			}
			// The text stays null when the value is missing here, although makeValueText itself
			// would return the null word.
			if (_rcData.value != null) valueText = makeValueText();
			if (_rcData.subValue != null) subValueText = makeSubValueText();
	    }
	    
	    public String makeValueText () {
			return (data.value == null ? data.getNullWord() : data.getValueText());
	    }
	    
	    public String makeSubValueText () {
			return (data.subValue == null ? data.getNullWord() : data.getSubValueText());
	    }

		/**
		 * The Number is stored as given, so integer and decimal pickers can share this setter.
		 */
		public void setCurrentValue(Number value) {
			if (subValueIsSelected) {
				data.subValue = value;
			} else {
				data.value = value;
			}
		}
	}
