package com.ca.security.provider.etpki;

import java.io.Serializable;

/**
 *  General exception for operational errors.
 *
 */
public class EtpkiException extends java.lang.Exception implements Serializable
{

    /**
     * Defaults are empty strings and zero, so the accessors return "" or 0 rather than null after
     * the default constructor.
     */
    protected int code = 0;
    protected String module = new String();
    protected String message = new String();
    protected String sFile = new String();
    /**
     * sStack has no default; it stays null after the message-only constructor and becomes an empty
     * string only in the default constructor.
     */
    protected String sStack;
    protected int sLine = 0;

    /**
     *  Default constructor
     */
    public EtpkiException()
    {
        this.sStack = new String();
    }

    /**
     *  Standard constructor
     *
     *  @param message Error message
     */
    public EtpkiException( String message )
    {
        // The superclass message is the given text, while getErrorMessage returns a separate copy
        // of it.
        super(message);
        // new String(message) throws NullPointerException when message is null.
        this.message = new String(message);
    }

    /**
     *  Extended constructor
     *
     *  @param code Error code
     *  @param module Module name that caused the exception
     *  @param message Error message associated with exception
     *  @param sourceFile Name of the file calling new
     *  @param sourceLine Line number calling new
     *  @param stack Stack description
     */
    public EtpkiException( int code,
                             String module,
                             String message,
                             String sourceFile,
                             int sourceLine,
                             String stack )
    {
        // The superclass message packs every field onto tab-indented lines, e.g. code 5 gives a
        // first line of "\n\tCODE: 5"; getMessage returns this whole block.
        super(
            "\n\tCODE: " + Integer.toString(code) +
            "\n\tMODULE: " + module +
            "\n\tFILE: " + sourceFile +
            "\n\tLINE: " + Integer.toString(sourceLine) +
            "\n\tMESSAGE: " + message +
            "\n\tSTACK: " + stack
            );

        this.code = code;
        // Each string argument is copied with new String, so any null argument throws
        // NullPointerException here.
        this.module = new String(module);
        this.message = new String(message);
        this.sFile = new String(sourceFile);
        this.sStack = new String(stack);
        this.sLine = sourceLine;
    }

    /**
     *  Accessor method retrieving the error code associated with the
     *  error.
     */
    int getCode( )
    {
        return( code );
    }

    /**
     *  Accessor method retrieving the module name that generated the
     *  error.
     */
    String getModule( )
    {
        return( module );
    }

    /**
     *  Accessor method retrieving the error message associated with the
     *  error.
     */
    String getErrorMessage( )
    {
        return( message );
    }

    /**
     *  Accessor method retrieving the source file where the exception
     *  was thrown.
     */
    String getSourceFile( )
    {
        return( sFile );
    }

    /**
     *  Accessor method retrieving the source line where the exception
     *  was thrown.
     */
    int getSourceLine( )
    {
        return( sLine );
    }
}
