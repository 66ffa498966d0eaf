package com.cyvodex.util;

import java.net.InetAddress;

 /**
* <b>Capabilities:</b> Provides the name of the primary IP address
* on the local system, the user name that the local system is
* running under, the machine name of the local system, the
* initial class that was called as the top of the stack, and the
* Operating System (OS) name.<br/>
* <b>Usage:</b> Call the desired static method to retrieve the
* desired information.<br/>
* <b>Exceptions:</b> None<br/>
*/

public class MachineInfo {

   private static String    exeName;
   private static String    ipAddress;
   private static String    myUserName;
   private static String [] ipAddressArray = null;
   private static final String loopBackAddress = "127.0.0.1";
   private static String    osName;
   private static String    hostName;

   static {
      osName = System.getProperty("os.name").toUpperCase();
      exeName = "java.exe";
      setExeName();
      setIPAddress();
      setUserName();
   }

   private static void setIPAddress()
   {
      InetAddress ia = null;
      InetAddress [] addresses = null;

      try {
         ia        = InetAddress.getLocalHost();
         hostName  = ia.getHostName();
         ipAddress = ia.getHostAddress();
         addresses = InetAddress.getAllByName(hostName);
         ipAddressArray = new String[addresses.length];
         for (int counter = 0; counter < addresses.length; counter++) {
            ipAddressArray[counter] = addresses[counter].getHostAddress();
         }
      }
      catch(Exception e) {
         // Any lookup failure, even after getLocalHost succeeded, resets all three fields to
         // loopback values, so ipAddressArray is never null.
         hostName = "localhost";
         ipAddress = loopBackAddress;
         ipAddressArray = new String[1];
         ipAddressArray[0] = loopBackAddress;
      }
   }

   /**
    * Returns the loopback address when the given address is a loopback
    * address or one of the local machine's addresses, otherwise the
    * primary address of the local machine.
    */
   public static String getIPAddress(String connectIP)
   {
      // Any address whose first four characters are "127." counts as loopback, not only 127.0.0.1.
      // A null connectIP throws here.
      if (connectIP.regionMatches(0, loopBackAddress, 0, 4))
      {
         return loopBackAddress;
      }
      for (int counter = 0; counter < ipAddressArray.length; counter++) {
         if (ipAddressArray[counter].equals(connectIP))
         {
            return loopBackAddress;
         }
      }
      return ipAddress;
   }

   public static String getUserName()
   {
      return myUserName;
   }

   private static void setUserName()
   {
      String domain = System.getenv("USERDNSDOMAIN");
      if (domain == null)
      {
         domain = System.getenv("USERDOMAIN");
         if (domain == null)
         {
            domain = "";
         }
      }
     // The DNS domain is preferred. With neither variable set, the result ends in a bare "@", as
     // in "bob@".
     myUserName = System.getProperty("user.name") + "@" + domain;
   }

   public static String getMachineName()
   {
      return hostName;
   }

   public static String getExeName()
   {
      return exeName;
   }

   private static void setExeName()
   {
     StackTraceElement[] stack = new Throwable().getStackTrace();

     // The last stack frame is the bottom of the thread that first loads this class. That is the
     // entry class only when loading happens on the main thread.
     exeName = stack[stack.length-1].getClassName();
   }

   public static String getOSName()
   {
      return osName;
   }

   public static void main(String[] args)
   {
      System.out.print("\nMachineInfo class\n");

      String test = getIPAddress("192.168.1.101");
      System.out.print("\n" + test + "\n");

      System.out.print("\nUser Name: " + getUserName() + "\n");
      System.out.print("\nHost Name: " + getMachineName() + "\n");
      System.out.print("\nInitial Class Application Name: " + getExeName() + "\n");
   }

}
