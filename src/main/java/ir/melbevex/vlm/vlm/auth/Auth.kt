/*
 * Declares an empty Auth class that has no members or behaviour.
 */
package ir.melbevex.vlm.vlm.auth

class Auth {
}
