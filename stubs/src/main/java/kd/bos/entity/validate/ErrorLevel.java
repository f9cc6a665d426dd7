/*
 * Stand-in for the host platform's ErrorLevel: how grave an operation's message is.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
