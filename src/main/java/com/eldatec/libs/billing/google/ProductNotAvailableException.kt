/*
 * Carries no message or cause; the type alone names the failure.
 */
package com.eldatec.libs.billing.google

class ProductNotAvailableException : Exception()
