package im.apps.cycles.jobs;

import im.common.StringEx;
import im.common.io.Filename;

/**
 * The HTML log of a job. The file is written again at each addition, so it can be read while the job runs.
 */
public class WorkItemLog
{
    public static WorkItemLog create(Filename file)
    {
        WorkItemLog log = new WorkItemLog(file);
        log.add("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Job " + StringEx.escapeHtml(file.name())
                + "</title></head><body>\n");
        return log;
    }

    private final Filename _file;
    private final StringBuilder _html = new StringBuilder();

    private WorkItemLog(Filename file)
    {
        _file = file;
    }

    private synchronized void add(String html)
    {
        _html.append(html);
        _file.write(_html.toString());
    }

    public void finish(boolean success)
    {
        add("<h2>" + (success ? "Succeeded" : "Failed") + "</h2>\n</body></html>\n");
    }

    public void output(String text)
    {
        add("<pre>" + StringEx.escapeHtml(text) + "</pre>\n");
    }

    public void step(String commandLine)
    {
        add("<h3>$ " + StringEx.escapeHtml(commandLine) + "</h3>\n");
    }
}
