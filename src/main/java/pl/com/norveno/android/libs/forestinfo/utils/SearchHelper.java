/*
 * Turns text typed into search fields into condition fragments made of an operator followed by a
 * double-quoted value. The operator is read either from a prefix typed in the field itself (=, <>,
 * <, <=, >, >=) or from a separate picker that shows symbols, and text containing * or ? becomes
 * LIKE. getConditionValue strips the typed prefix and the quotes, and the prepareCondition
 * variants join operator and value, falling back to = and returning an empty string when no value
 * is left.
 */
package pl.com.norveno.android.libs.forestinfo.utils;

import android.widget.EditText;

import java.util.Locale;

import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class SearchHelper {
    public static String getConditionOperator(EditText field) {


        // Single and double quotes are removed before any check, so a value typed as "abc" is
        // tested as abc.
        String fieldValue = field.getText().toString().trim().replace("'","").replace("\"","");
        String operator = "";
        // Order matters: <> is tested before <, and wildcards before < and >, so "<a*" gives LIKE
        // while "=a*" still gives =.
        if (fieldValue.length() > 0 && fieldValue.substring(0, 1).equals("=")) {
            operator = "=";
        } else if (fieldValue.length() > 1 && fieldValue.substring(0, 2).equals("<>")) {
            operator = "<>";
        } else if (fieldValue.contains("*") || fieldValue.contains("?")) {
            operator = "LIKE";
        } else if (fieldValue.length() > 0 && fieldValue.substring(0, 1).equals("<")) {
            if (fieldValue.length() > 1 && fieldValue.substring(1, 2).equals("=")) {
                operator = "<=";
            } else {
                operator = "<";
            }
        } else if (fieldValue.length() > 0 && fieldValue.substring(0, 1).equals(">")) {
            if (fieldValue.length() > 1 && fieldValue.substring(1, 2).equals("=")) {
                operator = ">=";
            } else {
                operator = ">";
            }
        }
        return operator;
    }

    /**
     * Maps the picker's display symbols to SQL operators, e.g. ≥ to >=; any other text, including
     * empty text or <>, gives an empty string.
     */
    public static String getConditionOperator(InstantAutoComplete operator) {

        String result = "";
        if (operator.getText().toString().equals("=")) {
            result = "=";
        } else if (operator.getText().toString().equals(">")) {
            result = ">";
        } else if (operator.getText().toString().equals("≥")) {
            result = ">=";
        } else if (operator.getText().toString().equals("<")) {
            result = "<";
        } else if (operator.getText().toString().equals("≤")) {
            result = "<=";
        }
        return result;
    }
    public static String getConditionValue(EditText field) {
        // The operator is found from the same text so that the matching prefix length can be cut
        // off, e.g. "<= 10" loses "<=" and is trimmed to "10".
        String operator = SearchHelper.getConditionOperator(field);

        String fieldValue = field.getText().toString();
        String fieldReturnValue = "";
        if(fieldValue != null) {

            fieldValue = fieldValue.trim().replace("'","").replace("\"","");


            if (operator.equals("=") && fieldValue.length() > 1) {
                fieldReturnValue = fieldValue.substring(1);
            } else if (operator.equals("<>") && fieldValue.length() > 2) {
                fieldReturnValue = fieldValue.substring(2);
            } else if ((operator.equals("<=") || operator.equals(">=")) && fieldValue.length() > 2) {
                fieldReturnValue = fieldValue.substring(2);
            } else if ((operator.equals("<") || operator.equals(">")) && fieldValue.length() > 1) {
                fieldReturnValue = fieldValue.substring(1);
            } else if (operator.equals("LIKE")) {
                // Wildcards become SQL LIKE patterns, so "ab*c?" turns into "ab%c_".
                fieldValue = fieldValue.replace("*", "%");
                fieldValue = fieldValue.replace("?", "_");
                fieldReturnValue = fieldValue;
            } else {
                fieldReturnValue = fieldValue;
            }
            fieldReturnValue =fieldReturnValue.trim();
        }
        return fieldReturnValue;


    }

    public static String prepareCondition(EditText field) {
        String fieldValue = getConditionValue(field);
        String operator = getConditionOperator(field);
        if (operator.length() == 0) {
            operator = "=";
        }
        // For example, "<5" gives <"5", and a plain "oak" gives ="oak".
        return fieldValue.length() > 0 ? String.format("%s\"%s\"", operator, fieldValue) : "";
    }

    public static String prepareCondition(EditText field, InstantAutoComplete operator) {

        // The value still has any typed prefix stripped by the field's own operator, so ">5" typed
        // with = chosen in the picker gives ="5".
        String fieldValue = getConditionValue(field);
        String operatorValue = getConditionOperator(operator);
        if (operatorValue.length() == 0) {
            operatorValue = "=";
        }
        return fieldValue.length() > 0 ? String.format("%s\"%s\"", operatorValue, fieldValue) : "";
    }

    public static String prepareCondition(EditText field, InstantAutoComplete operator, InstantAutoComplete unit){
        String fieldValue = getConditionValue(field);
        String operatorValue = getConditionOperator(operator);
        if (operatorValue.length() == 0){
            operatorValue = "=";
        }

        if (fieldValue.length() == 0){
            return "";
        } else {
            // Text that is not a number yet, such as a lone ".", gives no condition, as empty text
            // does.
            float _value;
            try {
                _value = Float.parseFloat(fieldValue);
            } catch (NumberFormatException e) {
                return "";
            }
            // values entered in ares are converted to hectares
            if(unit.getText().toString().equals("a")){
                _value = _value / 100;
            }

            // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so 250
            // entered in ares with ≥ chosen gives >="2.500000".
            return String.format(Locale.US, "%s\"%f\"", operatorValue, _value);
        }
    }

}
