/*
 * Lets an identifiable item be flagged as deleted or restored through one setter.
 */
package com.quanedex.notepat.notes;

import app.storage.Identifiable;

public interface Deletable extends Identifiable {

    void setDeleted(boolean yesNo);
}
