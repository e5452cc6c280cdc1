package com.ixvevel.mobile.exception;

/**
 * This exception will be thrown if Odoo user not found while performing some task related to Odoo
 * user
 *
 */
public class OdooUserException extends Exception {
    /**
     * The message is always this fixed text, so callers cannot add detail.
     */
    public OdooUserException() {
        super("Odoo user is null");
    }
}
