package com.velnonex.smartdict

import android.app.Application

class SmartDictApplication : Application()
