/*
 * Exception with a message and a status code, zero unless given.
 */
package br.com.belmezo.mobile

class ApiException(message: String, val statusCode: Int = 0) : Exception(message)
