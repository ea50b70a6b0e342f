/*
 * Declares one operation, chain(), whose result is itself a Chainable, so calls can follow one
 * another.
 */
package app.chain;

public interface Chainable
{
    Chainable chain();
}
