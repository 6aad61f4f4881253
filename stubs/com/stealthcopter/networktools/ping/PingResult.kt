// Stand-in for the networktools ping library: the outcome of one ping.
package com.stealthcopter.networktools.ping

import java.net.InetAddress

/**
 * Keeps no time taken or error text, both of which the library's PingResult carries.
 */
class PingResult(val ia: InetAddress, val isReachable: Boolean, val fullString: String?)
