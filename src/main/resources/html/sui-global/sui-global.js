// Stand-in for the device's runtime script (sui-global.js), which runs on the device and is not rebuilt here.
