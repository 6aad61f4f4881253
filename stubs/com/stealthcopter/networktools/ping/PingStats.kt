// Stand-in for the networktools ping library: the app reads no statistics.
package com.stealthcopter.networktools.ping

/**
 * Empty here. The library's PingStats carries loss and timing figures.
 */
class PingStats
