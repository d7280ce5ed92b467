/*
 * Simulates an LROC-style HTTP endpoint that hands out stored punches. Punches enter a static list
 * through AddPunch, which numbers them in order. start() opens the listening socket and runs the
 * accept loop on its own thread, and each connection is then served by an LROCClientHandler on a
 * further thread. The handler answers only GET /getpunches.asp with a unitId, returning the
 * matching punches one semicolon-separated line each. The list and counter are shared by all
 * instances.
 */
package sol.ola.simulator.LROC;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

public class LROCServer implements Runnable {
  /**
   * Shared by every server instance and client thread; outside the constructor it is only touched
   * inside the static synchronized methods.
   */
  private static Collection<LROCPunch> punches = new ArrayList<LROCPunch>();
  private static int lastPunchNumber = 0;

  /* Immediatly after construction, a call to start() is needed */
  private int port; /* port the server listens to */
  private ServerSocket serverSocket;
  private Thread thread;
  
  // synchronized if AddPunch is being called by multiple threads
  public static synchronized void AddPunch(LROCPunch punch) {
    lastPunchNumber++;
    punch.SetPunchNumber(lastPunchNumber);
    punches.add(punch);
  }
  
  /**
   * Keeps punches numbered above lastId, for the unit ignoring case, with a time strictly after
   * timeStamp. The delivered flag is set but never filtered on, so a punch comes back again unless
   * lastId moves past it. Example: unit A holds punches 1 to 4 and lastId is 2, so 3 and 4 are
   * returned.
   */
  private static synchronized Collection<LROCPunch> GetPunches(int lastId, String unitId, Date timeStamp) {
    Collection<LROCPunch> result = new ArrayList<LROCPunch>();
    for(LROCPunch punch : punches) {
      if(punch.getPunchnumber() > lastId && punch.getRocid().equalsIgnoreCase(unitId) && punch.getPunchingtime().after(timeStamp)) {
        punch.setDelivered(true);
        result.add(punch);
      }
    }
    return result;
  }
  
  public LROCServer(int lROCPort) {
    // reset the shared static state
    lastPunchNumber = 0;
    punches.clear();

    this.port = lROCPort;
  }

  /**
   * If the port cannot be bound, it prints an error and returns with no accept thread and
   * serverSocket left null, which stop() handles through its null checks.
   */
  public void start() {
    try {
      serverSocket = new ServerSocket(port);
    } catch (Exception ex) {
      System.err.println("Could not create listening socket on port " + port);
      return;
    }
    thread = new Thread(this);
    thread.start();
  }
  
  public void stop() {
    if (thread != null) {
      thread.interrupt();
    }
    try {
      if (serverSocket != null) {
        // Closing the socket is what ends the accept loop in run(); errors on close are ignored.
        serverSocket.close();
      }
    } catch (Exception ex) {
    }
  }
  
  @Override
  public void run() {
    try {
      try {
        while (true) {
          Socket connectedSocket = serverSocket.accept();
          // spawn a thread to handle the client request
          Thread thread = new Thread(new LROCClientHandler(connectedSocket));
          thread.start();
        }
      } catch (Exception ex) {
        // accept fails once the listening socket is closed; stop listening
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Serves exactly one request per connection: it reads only the first request line, answers, then
   * closes everything in the finally block.
   */
  private class LROCClientHandler implements Runnable {
    private Socket clientSocket;

    public LROCClientHandler(Socket clientSocket) {
      this.clientSocket = clientSocket;
    }

    @Override
    public void run() {
      BufferedReader in = null;
      PrintWriter out = null;
      BufferedOutputStream dataOut = null;
      String request = null;
      String lastId = null;
      String punchDate = null;
      String punchTime = null;
      String unitId = null;
      try {
        // we manage our particular client connection
        in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
        out = new PrintWriter(clientSocket.getOutputStream());
        dataOut = new BufferedOutputStream(clientSocket.getOutputStream());

        String input = in.readLine();
        StringTokenizer parse = new StringTokenizer(input);      
        String method = parse.nextToken().toUpperCase(); // we get the HTTP method of the client
        // we get file requested
        request = parse.nextToken().toLowerCase();
        String[] requestParts = request.split("\\?");
        
        // Parse the parameters
        if(requestParts.length > 1) {
          String[] params = requestParts[1].split("&");
          for(String s : params) {
            // A pair without '=' or with an empty value splits to one element and is skipped;
            // unknown names are ignored and a repeated name keeps its last value.
            String[] paramValues = s.split("=");
            if(paramValues.length > 1) {               
              if(paramValues[0].equalsIgnoreCase("unitId")) {
                unitId = paramValues[1];
              } else if(paramValues[0].equalsIgnoreCase("date")) {
                punchDate = paramValues[1];
              } else if(paramValues[0].equalsIgnoreCase("time")) {
                punchTime = paramValues[1];
              } else if(paramValues[0].equalsIgnoreCase("lastId")) {
                lastId = paramValues[1];
              }
            }
          }
        }

        if (method.equals("GET") && request.startsWith("/getpunches.asp") && unitId != null && !unitId.isEmpty()) { 
          int packetId = 0;
          // A missing lastId means 0, so every numbered punch passes this filter.
          if(lastId != null && !lastId.isEmpty()) packetId = Integer.parseInt(lastId);
          // Epoch start is the lower bound whenever date or time is missing or does not parse as
          // yyyy-MM-dd HH:mm, leaving only the number and unit filters.
          Date timeStamp = new Date(0);
          if(punchDate != null && punchTime != null && !punchDate.isEmpty() && !punchTime.isEmpty()) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
              timeStamp = df.parse(punchDate + " " + punchTime);
            } catch (ParseException e) {
              e.printStackTrace();
            }
          }
          StringBuffer sb = new StringBuffer();
          SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          // Each line reads number;controlcode;sicard;time, e.g. 7;31;123456;<yyyy-MM-dd
          // HH:mm:ss>, ended by the platform line separator.
          Collection<LROCPunch> punches = GetPunches(packetId, unitId, timeStamp);
          for(LROCPunch punch : punches) {
            sb.append(punch.getPunchnumber() + ";"
                + punch.getControlcode() + ";"
                + punch.getSicard() + ";"
                + df.format(punch.getPunchingtime())
                + System.lineSeparator());
          }
          String s = sb.toString();
          
          String contentMimeType = "text/html";
          out.println("HTTP/1.1 200 OK");
          out.println("Server: LROC Server in SimOLA : 1.0");
          out.println("Date: " + new Date());
          out.println("Content-type: " + contentMimeType);
          out.println("Content-length: " + s.length());
          out.println();
          out.flush(); // flush character output stream buffer
          out.print(s); // Write the content to output stream
          out.flush();
          System.out.println("Request " + request + " handled");
        } else {
          // Any other method or path, or a request without a non-empty unitId, gets a 501 response
          // with no body.
          System.out.println("501 Not Implemented : " + method + " method (Request: " + request + ").");          

          // we return the not supported file to the client
          String contentMimeType = "text/html";
          out.println("HTTP/1.1 501 Not Implemented");
          out.println("Server: LROC Server in SimOLA : 1.0");
          out.println("Date: " + new Date());
          out.println("Content-type: " + contentMimeType);
          out.println("Content-length: 0");
          out.println();
          out.flush();
        }
      } catch (IOException ioe) {
        System.err.println("Server error : " + ioe);
      } finally {
        try {
          in.close();
          out.close();
          dataOut.close();
          clientSocket.close();
        } catch (Exception ex) {
          System.err.println("Error closing stream : " + ex.getMessage());
        }
      }
    }
  }
}
