/*
 * Identifiable item that can turn itself into JSON; jsonWriter writes the text of its toJson
 * result.
 */
package app.storage;

import app.notes.batch.JsonConvertible;

public interface JsonStorable extends Identifiable, JsonConvertible
{
}
