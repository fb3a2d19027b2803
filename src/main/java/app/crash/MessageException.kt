/*
 * An unchecked exception whose message is the non-null string it is given.
 */
package app.crash

class MessageException(override val message: String) : RuntimeException()
