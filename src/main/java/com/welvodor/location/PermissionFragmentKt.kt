package com.welvodor.location
