/*
 * Contract for round-tripping an object through a JSON string form.
 */
package fi.dallatra.ape.pricecalc;

public interface IJSONprimitive {
    String toJSON();
    void fromJSON(String json);
}
