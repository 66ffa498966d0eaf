/*
 * Builds a field-validation SQLException whose getMessage text is put together from a prefix, a
 * parameter name and a reason. The text is headed by a batch row number when one is set, and each
 * chained exception adds its own parts.
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;

class SQLValidationException extends SQLException
{
    String prefix = "[SQLCODE: <-104>:<Field validation failed in INSERT> <Field '";
    String typeError = "";
    String parName = "";
    static int vendorCode = 104;
    Integer rowNumber = null;
    
    public SQLValidationException(String reason) {
        super(reason, IRISConnection.getSQLState(vendorCode), vendorCode);
        if (reason != null) {
            typeError = reason;
        }
    } 
    
    /**
     * When server is true the prefix is rebuilt around the code rc, e.g. rc 104 gives "[SQLCODE:
     * <-104>:" followed by error; otherwise error replaces the prefix as given.
     */
    public SQLValidationException(String error, String reason, int rc, boolean server) {
        super(reason, IRISConnection.getSQLState(rc), rc);
        if (reason != null) {
            typeError = reason;
        }
        if (error != null) {
            if (server) {
                prefix = "[SQLCODE: <-" + Integer.toString(rc) + ">:" + error;
            }
            else {
                prefix = error;
            }
        }
    }
    public SQLValidationException(String string, String state, int rc) {
        super(string, state, rc);
    }
    
    public void setRowNumber (Integer number) {
        rowNumber = number;
    }
    public Integer getRowNumber () {
        return rowNumber;
    }
    /**
     * Returns a detailed message for the exception
     */
    @Override
    public String getMessage() {
        StringBuilder msg = new StringBuilder();
        if (null != rowNumber) {
            msg.append("Batch Row: "+ rowNumber+" ");
        }
        msg.append(prefix);
        msg.append(parName);
        msg.append("' ");
        msg.append(typeError);
        // Every chained exception must be of this type, since each one is cast before its prefix,
        // parName and typeError are read.
        SQLValidationException ex = (SQLValidationException)getNextException();

        // Each chained entry closes the one before it with ">];" and a newline, and the final ">]"
        // closes the last entry.
        while (null != ex) {
            msg.append(">];\n");
            msg.append(ex.prefix);
            msg.append(ex.parName);
            msg.append("' ");
            msg.append(ex.typeError);
            ex = (SQLValidationException)ex.getNextException(); 
        }
        return msg.append(">]").toString();
    }
}
