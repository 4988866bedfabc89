/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ftdi.j2xx;

class y {
}
