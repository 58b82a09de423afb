package com.elrorio.inspect;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.util.ExceptionWrapper;

/**
 * This exception is thrown when an email address is invalid.
 *
 */

public class InvalidEmailException extends Exception implements ExceptionWrapper {
       
    /**
     * The constant that represents an I/O error.
     */
    public static final int IO_ERROR = 0;
    
    /**
     * The constant that represents an invalid syntax error.
     */
    public static final int INVALID_SYNTAX_ERROR = 100;
    
    /**
     * The constant that represents a denied domain error.
     */
    public static final int DENIED_DOMAIN_ERROR = 200;
    
    /**
     * The constant that represents an invalid domain error.
     */
    public static final int INVALID_DOMAIN_ERROR = 300;
    
    /**
     * The constant that represents an invalid mail exchanger error.
     */
    public static final int INVALID_MX_ERROR = 400;
    
    /**
     * The constant that represents an invalid user error.
     */
    public static final int INVALID_USER_ERROR = 500;    
    
    private EmailAddress email;
    private int errorCode = IO_ERROR;
    private Exception cause;

    /**
     * When non-zero, getMessage always returns the plain message.
     */
    public static int controlFlag;

    private static final String[] messages = {
            decrypt(""), decrypt(""), decrypt(""), decrypt(""),
            decrypt(""), decrypt(""), decrypt(""), decrypt("")
    };
    
    /**
     * Constructs a new exception.
     * 
     * @param message the error message.
     * @param address the email address that failed.
     */
    public InvalidEmailException(String message, String address) {
        super(message);
        email = new EmailAddress(address);
    }  
    
    /**
     * Constructs a new exception.
     * 
     * @param message the error message.
     * @param address the email address that failed.
     * @param cause the cause of the exception.
     */
    public InvalidEmailException(String message, String address, Exception cause) {
        this(message, address);
        
        this.cause = cause;        
    }      
    
    /**
     * Constructs a new exception.
     * 
     * @param address the email address that failed.
     * @param errorCode the error code.
     */
    public InvalidEmailException(String address, int errorCode) {
        email = new EmailAddress(address);
        this.errorCode = errorCode;
    }
    
    /**
     * Returns the email address that failed.
     * 
     * @return the email address that failed.
     */
    public String getEmail() {
        return email.toString();
    }
    
    /**
     * Returns the error code.
     * 
     * @return the error code.
     */
    public int getErrorCode() {
        return errorCode;
    }
    
    public String getMessage() {
        if (controlFlag != 0 || super.getMessage() != null) {
            return super.getMessage();
        }
        
        String message = messages[7];
        
        switch (errorCode) {
            case INVALID_SYNTAX_ERROR: 
                message = messages[1] + email.getEmail() + messages[0];
                break;
            case INVALID_USER_ERROR: 
                message = messages[3] + email.getEmail() + messages[2];
                break;
            case INVALID_MX_ERROR: 
                message = messages[4] + email.getDomain();
                break;
            case DENIED_DOMAIN_ERROR: 
                message = messages[6] + email.getDomain();
                break;
            case INVALID_DOMAIN_ERROR: 
                message = messages[5] + email.getDomain();
                break;
        }
        
        return message;
    }  
    
    /**
     * @see ExceptionWrapper#getException()
     */
    public Exception getException() {
        return cause;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decrypt(String data) {
        char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
