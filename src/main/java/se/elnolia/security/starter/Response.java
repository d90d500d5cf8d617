package se.elnolia.security.starter;

import java.io.Serializable;

public class Response implements Serializable
{

    private static final long serialVersionUID = 8288631715379910918L;
    private int status = -1; // default
    private String msg = ""; // default
    private Exception exc;

    public Response()
    {
        this(-1, "", null);
    }

    public Response(int status, String msg)
    {
        this.status = status;
        this.msg = msg;
        this.exc = null;
    }

    public Response(int status, String msg, Exception exc)
    {
        this.status = status;
        this.msg = msg;
        this.exc = exc;
    }

    /**
     * @return the status
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * @return the exc
     */
    public Exception getExc()
    {
        return exc;
    }

    /**
     * @param exc
     *            the exc to set
     */
    public void setExc(Exception exc)
    {
        this.exc = exc;
    }

    /**
     * @param msg
     *            the msg to set
     */
    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    /**
     * @return the msg
     */
    public String getMsg()
    {
        return msg;
    }

}
