package com.sybevo.bafflingvision.viewmodels

import com.sybevo.bafflingvision.motor.config.MotorConfig

// A pending config takes precedence over the stored one
internal val mergeMotorConfig: suspend (db: MotorConfig, override: MotorConfig?) -> MotorConfig = { db, override ->
    override ?: db
}
