/*
 * Carries the outcome of an operation as a single value: success factories store a string or an
 * object, error factories set the error flag with a response code and/or message, and the conflict
 * factory stores an object with the conflict flag set. Callers check isError, isConflict or
 * isNetworkError before reading the payload getters. A response code of -1 means no code was
 * given; only a positive code counts as a network error, and getFullErrorMessage joins message and
 * code into one text.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;

import java.io.InterruptedIOException;
import java.io.Serializable;

public class JResult implements Serializable {

    /**
     * -1 means no code; getFullErrorMessage leaves it out, and isNetworkError reports false for
     * it.
     */
    private int responseCode = -1;
    private String errorMessage;
    private boolean error = false;
    private String resultString;
    private Object resultObject;
    private boolean  dataChanged ;
    private boolean conflict  = false;
    private boolean threadInterupted = false;
    /**
     * Starts at -1 and changes only through setState.
     */
    private int state = -1;
    private String subString = null;
    private String subSubString = null;

    /**
     * Every static factory uses this constructor, so results they build always report dataChanged
     * as false.
     */
    public JResult() {
        dataChanged = false;
    }

    public JResult( boolean dataChanged)   {
        this.dataChanged = dataChanged;
    }

    public static JResult getNoInternet(){
       // Needs JApplication.instance to be set before it is called, because it reads the localized
       // text from it.
       return getError(JApplication.instance.getString(R.string.t_no_internet));
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }


    public boolean dataChanged(){
        return dataChanged;
    }

    public static JResult getSuccessString(String string){
        JResult result = new JResult();
        result.resultString = string;
        return result;
    }

    public static JResult getSuccessObject(Object entity){
        JResult result = new JResult();
        result.resultObject = entity;
        return result;
    }

    public static JResult getConflictObject(Object entity){
        JResult result = new JResult();
        result.resultObject = entity;
        result.conflict = true;
        return result;
    }

    /**
     * Prints the stack trace, keeps the localized message and leaves the code at -1, so
     * isNetworkError is false. InterruptedIOException also covers java.net.SocketTimeoutException,
     * so timeouts set threadInterupted too.
     */
    public static JResult getError(Exception e){
        e.printStackTrace();
        JResult result = new JResult();
        result.responseCode = -1;
        result.errorMessage = e.getLocalizedMessage();
        if(e instanceof InterruptedIOException){
            result.threadInterupted = true;
        }
        result.error = true;
        return result;
    }

    public static JResult getError(int responseCode){
        JResult result = new JResult();
        result.responseCode = responseCode;
        result.error = true;
        return result;
    }

    public static JResult getError(int responseCode, String message){
        JResult result = new JResult();
        result.responseCode = responseCode;
        result.errorMessage = message;
        result.error = true;
        return result;
    }

    public static JResult getError(String message){
        JResult result = new JResult();
        result.responseCode = -1;
        result.errorMessage = message;
        result.error = true;
        return result;
    }

    /**
     * With message "Timeout" and code 404 this gives "Timeout 404"; with only code 500 it gives
     * "500"; with only a message it gives the message. An error with neither gives an empty
     * string, and a non-error result gives a fixed notice.
     */
    public String getFullErrorMessage(){
        if(isError()){
            StringBuilder errorL = new StringBuilder();
            if(errorMessage!=null){
                errorL.append(errorMessage);
            }
            if(responseCode!=-1){
                if(errorL.length()>0){
                    errorL.append(" ");
                }
                errorL.append(responseCode);
            }
            return errorL.toString();
        }
        return "Result is not an Error";
    }

    public int getResponseCode(){
        return responseCode;
    }

    public boolean isError(){
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isThreadInterupted() {
        return threadInterupted;
    }

    public String getResultString() {
        return resultString;
    }

    public Object getResultObject() {
        return resultObject;
    }

    /**
     * Only error factories that take an explicit positive code make this true.
     */
    public boolean isNetworkError(){
        return responseCode > 0;
    }

    public boolean isConflict() {
        return conflict;
    }

    public String getSubString() {
        return subString;
    }

    public void setSubString(String subString) {
        this.subString = subString;
    }

    @Override
    public String toString() {
        return this.getFullErrorMessage();
    }
}
