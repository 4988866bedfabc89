package com.ftdi.j2xx.hyperterm;

enum DeviceState {
	DEV_NOT_CONNECT,     /* device not connected */
	DEV_NOT_CONFIG,      /* device not configured */
	DEV_CONFIG           /* device is configured */
}
