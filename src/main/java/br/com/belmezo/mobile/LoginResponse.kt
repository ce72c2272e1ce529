/*
 * Login result carrying only the session cookie.
 */
package br.com.belmezo.mobile

data class LoginResponse(val cookie: String)
