package de.wellalio.ipracc

import android.app.Activity

class MainActivity : Activity()
