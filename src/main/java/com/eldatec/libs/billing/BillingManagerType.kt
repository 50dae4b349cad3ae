/*
 * Kinds of billing manager; the enum has one constant, NONE.
 */
package com.eldatec.libs.billing

enum class BillingManagerType { NONE }
