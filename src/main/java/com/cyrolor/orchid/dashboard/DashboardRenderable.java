/*
 * Implemented by anything the dashboard draws as text, given its flags.
 */
package com.cyrolor.orchid.dashboard;

import java.io.IOException;
import java.io.PrintWriter;

public interface DashboardRenderable {
	void dashboardRender(Dashboard dashboard, PrintWriter writer, int flags) throws IOException;
}
