/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package fi.dallatra.ape.pricecalc;

public class PresetNotFoundException extends Exception{    
    public PresetNotFoundException(String message) {
        super(message);
    }
}
