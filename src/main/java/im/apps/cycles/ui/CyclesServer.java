/*
 * Serves a small HTML interface over the JDK's built-in HTTP server. start binds the port and
 * begins serving. Each request goes to one of three handlers registered by path prefix. The
 * handlers read the project list, the jobs list and the job log files anew on every request and
 * send their answer through respond. close stops the server, and the stop handler answers first
 * and then stops the controller.
 */
package im.apps.cycles.ui;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Disposable;
import im.common.Log;
import im.common.ProgramError;
import im.common.io.Filename;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static im.common.StringEx.escapeHtml;

/**
 * The web page of a Cycles instance: "/" shows the projects and the jobs, "/joblog/<id>.html" a job's log, and
 * "/stop" stops the controller.
 */
public class CyclesServer implements Disposable
{
    public static CyclesServer start(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs)
    {
        try
        {
            // InetSocketAddress with only a port binds every local address, and backlog 0 leaves
            // the queue length to the system default.
            CyclesServer server = new CyclesServer(HttpServer.create(new InetSocketAddress(port), 0), port, name, controller, projects, jobs);
            server._server.start();
            Log.info("Serving " + name + " on " + server.url(""));
            return server;
        }
        catch (IOException theException)
        {
            // A port already in use, for example, surfaces as a ProgramError with the same
            // message.
            throw ProgramError.insteadOf(theException);
        }
    }

    private final CyclesController _controller;
    private final JobsList _jobs;
    private final String _name;
    /**
     * Kept for url(), because the wildcard bind address gives no host name to show.
     */
    private final int _port;
    private final ProjectList _projects;
    private final HttpServer _server;

    private CyclesServer(HttpServer server, int port, String name, CyclesController controller, ProjectList projects, JobsList jobs)
    {
        _server = server;
        _port = port;
        _name = name;
        _controller = controller;
        _projects = projects;
        _jobs = jobs;
        // The server picks the longest matching prefix, so "/" receives every path the other two
        // don't claim, and page answers 404 for those.
        server.createContext("/", this::page);
        server.createContext("/joblog/", this::jobLog);
        server.createContext("/stop", this::stop);
    }

    @Override
    public void close()
    {
        // Stops at once, without waiting for exchanges still running.
        _server.stop(0);
    }

    /**
     * Serves the named file of the job log directory; only the last part of the path is taken.
     */
    private void jobLog(HttpExchange exchange) throws IOException
    {
        // For "/joblog/7.html" this serves "7.html" from the job log directory, the name the page
        // links to for job 7.
        Filename file = _controller.configuration().jobLogsDir.slash(Filename.from(exchange.getRequestURI().getPath()).name());
        if (file.exists())
        {
            respond(exchange, 200, file.read());
        }
        else
        {
            respond(exchange, 404, "No such job log");
        }
    }

    private void page(HttpExchange exchange) throws IOException
    {
        if (!exchange.getRequestURI().getPath().equals("/"))
        {
            // Needed because the "/" context also receives paths such as "/favicon.ico".
            respond(exchange, 404, "Not found");
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escapeHtml(_name)
                + "</title></head><body>\n<h1>" + escapeHtml(_name) + "</h1>\n<h2>Projects</h2>\n<table>\n"
                + "<tr><th>Project</th><th>Trunk</th><th>Status</th><th>Ref</th><th>Since</th></tr>\n");
        for (Project project : _projects.allProjects())
        {
            // Only the trunk's status is looked up, so shadow branches don't appear on the page.
            ProjectBranchStatus status = _projects.getBranchStatus(project, project.trunk.branch);
            // The display name and branch are escaped because they come from the project files.
            row(html, escapeHtml(project.displayName), escapeHtml(project.trunk.branch),
                    status == null ? "not built yet" : status.status.toString(),
                    status == null ? "" : status.commitRef,
                    status == null ? "" : status.time.toString());
        }
        html.append("</table>\n<h2>Jobs</h2>\n<table>\n"
                + "<tr><th>Job</th><th>Project</th><th>State</th><th>Added</th><th>Started</th><th>Finished</th></tr>\n");
        for (JobsList.Entry entry : _jobs.entries())
        {
            // The relative link resolves against "/" to "/joblog/<id>.html", which jobLog serves.
            row(html, "<a href=\"joblog/" + entry.id + ".html\">" + entry.id + "</a>", escapeHtml(entry.displayName),
                    entry.state.toString(), entry.added.toString(),
                    entry.started == null ? "" : entry.started.toString(),
                    entry.finished == null ? "" : entry.finished.toString());
        }
        // The form posts to the relative "stop", which reaches the "/stop" context.
        html.append("</table>\n<form method=\"post\" action=\"stop\"><button>Stop Cycles</button></form>\n</body></html>\n");
        respond(exchange, 200, html.toString());
    }

    private static void respond(HttpExchange exchange, int status, String html) throws IOException
    {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        // Headers must be set before sendResponseHeaders, which sends them.
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The length counts bytes, not characters: "é" counts as 2.
        exchange.sendResponseHeaders(status, body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static void row(StringBuilder html, String... cells)
    {
        html.append("<tr>");
        for (String cell : cells)
        {
            // Cells go in unescaped, so callers escape any text that needs it.
            html.append("<td>").append(cell).append("</td>");
        }
        html.append("</tr>\n");
    }

    private void stop(HttpExchange exchange) throws IOException
    {
        Log.info("Stop requested from the web page");
        respond(exchange, 200, "<!DOCTYPE html>\n<html><body><p>" + escapeHtml(_name) + " is stopping.</p></body></html>\n");
        // The answer goes out first and stopping comes after, so the browser gets its page even if
        // stopping closes this server.
        _controller.stop();
    }

    /**
     * The address of the path on this server, e.g. url("stop") is http://localhost:port/stop.
     */
    public URL url(String path)
    {
        try
        {
            // url("") gives the root address, which start logs.
            return new URL("http://localhost:" + _port + "/" + path);
        }
        catch (MalformedURLException theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }
}
