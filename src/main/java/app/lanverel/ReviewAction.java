/*
 * Three choices for a review: accept, reject or always.
 */
package app.lanverel;

public enum ReviewAction
{
    Accept,
    Reject,
    Always
}
