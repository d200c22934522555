/*
 * Records an HTTP request as a segment with its URL, response code or phrase and server. It can
 * also rewrite the URL's host and port to the given server.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;

import java.net.URL;

public class WebReqSegment extends CustomSegment
{
	public String url;
	public int respCode;
	public String respPhrase;
	public String server;
	public WebReqSegment(long seq, int id, long beginTime, long parentTagId, String server, int code, String phrase, String url)
    {
        this(seq, id, beginTime, parentTagId, server, code, phrase, url, false);
    }

    public WebReqSegment(long seq, int id, long beginTime, long parentTagId, String server, int code, String phrase, String url, boolean override)
    {
        // The server string also serves as the segment name.
        super(server, 6, seq, id, beginTime, parentTagId);
        respCode = code;
        respPhrase = phrase;
        this.url = url;
        this.server = server;
        setLcEventType(LcDataConstants.LC_WEB_REQUEST);
        // The rewrite happens only when override is true, after the fields are set.
        if(override)
            substituteHost();
    }
	
	  private void substituteHost()
	    {
	        try
	        {
	            URL origUrl = new URL(url);
	            URL userHostUrl = new URL("http://" + server);
	            if(!origUrl.getHost().equals(userHostUrl.getHost()) || origUrl.getPort() != userHostUrl.getPort())
	            {
	                // getPort() returns -1 when no port is given, so the port part is then left
	                // out.
	                String port = userHostUrl.getPort() != -1 ? (":" + userHostUrl.getPort()) : "";
	                url = origUrl.getProtocol() + "://" + userHostUrl.getHost() + port + origUrl.getFile();
	            }
	        }
	        catch(Exception e) { }
	    }

	@Override
	public StringBuilder buildDtMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{o:a");
		sb.append("|vv:2");
		sb.append("|b:" + getStartTime());
		sb.append("|c:" + getEndTime());
		sb.append("|e:" + getType());
		sb.append("|r:" + getLcEventType());
		sb.append("|s1:" + eventSeqNum);
		sb.append("|q6:" + filter(url));
		// q7 carries the code when it is positive, otherwise the phrase if there is one, otherwise
		// nothing.
		if (respCode > 0)
			sb.append("|q7:" + respCode);
		else
			if (respPhrase != null)
				sb.append("|q7:" + filter(respPhrase));
		sb.append("|z:" + getParentTagId());
		sb.append("}");
		return sb;

	}

	@Override
	public StringBuilder buildRuxitMessage()
	{
		// Contributes nothing to this message format.
		return new StringBuilder();
	}

}
