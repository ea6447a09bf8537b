/*
 * Renders FreeMarker templates from one folder into strings. Callers set templatesFolderName and
 * targetEncoding, call init() once to build the shared Configuration with fixed US-locale output
 * formats, then call render() as often as needed. render() reads templateCfg, so calling it before
 * init() fails. Every template lookup, parse, render or folder error is rethrown as a plain
 * Exception whose message names the template or folder.
 */
package com.zalmeto.utils

import freemarker.template.Configuration
import freemarker.template.Template
import freemarker.template.TemplateException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This utility class handles the processing of FreeMarker templates
 */
class FreeMarkerHelper {

    // Protected fields
    // -------------------------------------------------------------------------------
    protected static final Logger logger = LoggerFactory.getLogger(FreeMarkerHelper.class)
    /**
     * Null until init() runs; it then holds the template folder, encoding and output formats that
     * every render() call uses.
     */
    protected Configuration templateCfg

    // Public fields
    // -------------------------------------------------------------------------------
    public String templatesFolderName = null
    /**
     * Becomes the default encoding for reading template files, so it must be set before init().
     */
    public String targetEncoding = null


    // Public methods
    // ---------------------------------------------
    /**
     * Initializes the FreeMarker configuration
     * using the templates folder and the target encoding
     */
    void init() {
        templateCfg = new Configuration()

        // Ensure to access the template root folder
        try {
            // Template names given to render() resolve relative to this folder; a missing or
            // unreadable folder raises the IOException rewrapped below.
            templateCfg.setDirectoryForTemplateLoading( new File( templatesFolderName ))
        }
        catch( IOException e ){
            // Problem accessing templates' root folder, instantiate a specific exception
            throw new Exception( "Unable to access Templates Folder \"${templatesFolderName}\", Error : \"${e.message}\"" )
        }

        // Set FreeMarker custom configuration values
        templateCfg.setDefaultEncoding( targetEncoding )
        templateCfg.setLocale( Locale.US )
        // Booleans print as true or false directly, without a format given in the template.
        templateCfg.setBooleanFormat("c")
        // Date-times print without zone or milliseconds, with a literal T between date and time.
        templateCfg.setDateTimeFormat("yyyy-MM-dd\'T\'HH:mm:ss")
        templateCfg.setDateFormat("yyyy-MM-dd")
        templateCfg.setTimeFormat("HH:mm:ss")
        // Up to six decimals and no grouping: 1234567 prints as 1234567, 3.14159265 as 3.141593
        // and 2.0 as 2.
        templateCfg.setNumberFormat("0.######")
    }

    /**
     * This method renders a template given as input parameter and returns the rendered String
     *
     * @param templateFileName   the filepath where to locate the FreeMarker template
     * @param values             the parameters used to fill up the template
     */
    String render(String templateFileName, Map values ){
        Template template
        try {
            // getTemplate also parses the file, so a template syntax error surfaces here as well
            // as a missing file.
            template = templateCfg.getTemplate( templateFileName )
        } catch( Exception e ){
            // Problem accessing templates, instantiate a specific exception
            throw new Exception( "Unable to access Template File \"${templateFileName}\" in folder \"${templatesFolderName}\", Error : \"${e.message}\"" )
        }

        // Render the template
        Writer writer = new StringWriter()
        // TemplateException covers errors raised while evaluating the template, such as undefined
        // variables; IOException covers write failures.
        try {
            // Render template
            template.process( values, writer )
        }
        catch( TemplateException e ){
            // Problem rendering Template, instantiate more detailed exception
            throw new Exception( "Error rendering document, check template \"${templateFileName}\", Error : \"${e.message}\"" )
        }
        catch( IOException e ){
            // Problem rendering Template, instantiate more detailed exception
            throw new Exception( "Error rendering document from template \"${templateFileName}\", Error : \"${e.message}\"" )
        }
        finally {
            // Ensure to flush the FreeMarker output stream and close the Writer
            try {
                // A StringWriter keeps its buffer after close, so toString() below still returns
                // the full rendered output.
                writer.flush()
                writer.close()
            }
            catch( Exception e ){
                // Problem closing the Writer stream is ignored
            }
        }

        return writer.toString()
    }

}
