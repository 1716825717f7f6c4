package com.selvinex.guardian

/** Screen-relevant phase of the user's standing state. */
enum class Phase { SIGNED_OUT, IDLE, RECOVERY, SOS_COUNTDOWN, ARMED, CHECKIN_GRACE, PRE_ALERT, ACTIVE, ENDED }
