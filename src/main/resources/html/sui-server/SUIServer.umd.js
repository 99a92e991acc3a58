// Stand-in for the device's runtime script (SUIServer.umd.js), which runs on the device and is not rebuilt here.
