/*
 * ReceiptVerifier calls getPlayerId on its executor thread for each verification.
 */
package com.eldatec.libs.billing

/**
 * Gives the player id that is sent with each receipt.
 */
interface CustomPlayerIdProvider {
    fun getPlayerId(): String
}
