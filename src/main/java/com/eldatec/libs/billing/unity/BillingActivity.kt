package com.eldatec.libs.billing.unity

import com.unity3d.player.UnityPlayerActivity

/**
 * The Unity player activity that a game's launcher activity extends.
 */
open class BillingActivity : UnityPlayerActivity()
