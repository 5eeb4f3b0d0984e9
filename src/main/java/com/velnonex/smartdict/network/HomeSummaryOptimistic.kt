package com.velnonex.smartdict.network
