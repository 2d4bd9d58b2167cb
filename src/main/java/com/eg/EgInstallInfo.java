/*
 * Holds process-wide install settings for the agent, plus file and command helpers. At class load
 * it reads the OS name and the egurkhaInstallDir and sslValue properties, and it runs a shell
 * command to read EGURKHA_INSTALL_DIR; getInstallDir chooses among these. executeProgram wraps a
 * child process in a reader whose close waits for the exit status, and getInstallDirVar and
 * callExecuteProgram use that wait to judge success. The rename helpers fall back from a move to
 * line-by-line text copies, first in strict UTF-8 and then in the platform charset.
 */
package com.eg;

import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Vector;

public class EgInstallInfo {
    /**
     * Static fields initialize top to bottom: installDirVar runs getInstallDirVar, which reads
     * isWindows, so isWindows must stay declared above it.
     */
    public static boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
    public static String installDirProp = System.getProperty("egurkhaInstallDir");
    public static String sslStr = System.getProperty("sslValue");	
    public static String  installDirVar = getInstallDirVar();
    public static boolean b_debug = false;
    public static String version = "7.1.0";
    /**
     * Copies version once at class load; it must follow version's declaration, and later changes
     * to version do not reach it.
     */
    private static String managerVersion = EgInstallInfo.version;
    private static String agentVersion = "7.1.0";
    public static boolean isConfigSupported = false;
    public static boolean isAggSupported = false;
    public static boolean sslFlag = false;
    public static String urlPrefix = "http:";
    public static boolean isClusterSupported = false;
    public static boolean isSMSupported = false;
    public static boolean isReporterSupported = false;
    public static boolean isClientEmulationEnabled = false;
    public static boolean isAgentPerSystemEnabled = false;
    public static String clusterType = "";
    public static int iclusterType = 0;

    /**
     * Returns the remote directory used for XCMD execution, relative to the current directory.
     */
    public static String getXCmdRemoteDirectory() {
        return "..\\";
    }

    public static boolean egutilChecked = false;
    public static boolean egutilExists = false;
    /**
     * Copies by running the OS copy command when EgUtilities is on the classpath, otherwise by a
     * line-by-line Java copy; each path goes to the command as one argument.
     */
    public static boolean atomicFileCopy(String src, String dest) {
        
        // The class lookup runs once; its outcome is cached in the two flags and never rechecked.
        if(egutilChecked == false) {            
            try {
                Class.forName("com.egurkha.util.EgUtilities");
                egutilChecked = true;
                egutilExists = true;            
            } catch (Exception e) {
                egutilChecked = true;
                egutilExists = false;                
            }
        }
        
        if (egutilExists) {
            
            ArrayList outLines = null; 
            EgUtilities opObj = EgUtilities.createInstance();
            
            ArrayList errLines = null;
            String[] cmdVal;
            if (isWindows) {            	
            	// Convert to windows style paths if need be
            	src = replace(src, "/", "\\");
            	dest = replace(dest, "/", "\\");         	
            	
            	// /Y overwrites an existing destination without prompting.
            	cmdVal = new String[] {"cmd", "/c", "copy", "/Y", src, dest};
            	outLines = opObj.getExecOutputLines(cmdVal);
            } else {
            	cmdVal = new String[] {"nohup", "cp", src, dest};
            	outLines = opObj.getExecOutputLines(cmdVal);
            }                                                                                  
                       
            // Success needs a result with at least two entries whose error list at index 1 is
            // empty; a missing result or a null error list counts as failure, and index 0 is not
            // examined.
            if (outLines != null && outLines.size() >= 2) {
                errLines = (ArrayList) outLines.get(1);
                if (errLines != null && errLines.size() <= 0) {
                    return true;
                } else {
                    return false;
                }
            } else
                return false;

        } else {
            return fileCopy(src, dest, false);
        }
    }//end atomicFileCopy method

    public static ArrayList getWebTransTypes() {
        ArrayList types = new ArrayList();
        return types;
    }

    public static boolean isAggregationSupported() {
        return isAggSupported;
    }

    public static void main(String[] args) {
        System.out.println(getInstallDir());
    }

    public static boolean isConfigTest(String script) {
        // script must not be null; names ending in _cf or _cf_ex match, e.g. disk_cf_ex gives true
        // and disk_cf_x gives false.
        if (!(script.endsWith("_cf_ex") || script.endsWith("_cf")))
            return false;
        return true;
    }

    public static void setUrlPrefix() {
        // sslStr is null unless the sslValue property or setSSLFlag set it, so one of them must
        // come first; setSSLFlag only stores the string, and urlPrefix and sslFlag change only
        // here.
        if (sslStr.equalsIgnoreCase("true")) {
            urlPrefix = "https:";
            sslFlag = true;
        } else {
            urlPrefix = "http:";
            sslFlag = false;
        }
    }

    public static String getAgentVersion() {
        return agentVersion;
    }

    public static String getManagerVersion() {
        return managerVersion;
    }

    public static ArrayList getBasicTypes() {
        // A new list of 17 type names on each call, so callers may change it freely.
        ArrayList list = new ArrayList();

        list.add("Generic_server");
        list.add("Netware_server");
        list.add("AS400_server");
        list.add("Snmp_generic_server");
        list.add("EventLog_server");
        list.add("Win_generic_server");
        list.add("VMS_server");
        list.add("VMware_host");
        list.add("VMware_guest");
        list.add("Client_desktop");
        list.add("Windows_server");
        list.add("AIX_server");
        list.add("HPUX_server");
        list.add("Linux_server");
        list.add("Solaris_server");
        list.add("MS_file_server");
        list.add("MS_print_server");

        return list;
    }

    public static synchronized void setSSLFlag(String value) {
        sslStr = value;
    }
    
    public static String getUrlPrefix() {
    	return urlPrefix;
    }
    
    public static boolean isSSL(){
    	return sslFlag;
    }
    
    public static synchronized void setInstallDir(String dir) {
        installDirProp = dir;
    }

    public static String getInstallDir() {

        // Order: an explicit directory from the egurkhaInstallDir property or setInstallDir, then
        // the value read at class load, then one more read under a lock, then c:/egurkha.
        if (installDirProp != null)
            return installDirProp;

        if (installDirVar != null)
            return installDirVar;

        // The install dir could not be read earlier, so try once more.

        synchronized (managerVersion) {
            // Rechecked under the lock so a thread skips the command when another thread filled
            // the value while it waited.
            if (installDirVar == null) {
                System.out.println("Install dir could not be found! Trying again!");
                installDirVar = getInstallDirVar();
            }
            if (installDirVar != null) {
                return installDirVar;
            }
        }
        System.out.println("Failed to get eG Install Dir - returning default!!!");
        return "c:/egurkha";
    }
    
    public static String getBinDir() {
    	// Always uses forward slashes, e.g. the default gives c:/egurkha/bin/.
    	return getInstallDir() + "/bin/";
    }

    public static boolean isIcTest(String script) {
        // Null gives false; any name ending in _ex gives true, so disk_cf_ex counts both as an IC
        // test and as a config test.
        if (script == null)
            return false;
        if (!script.endsWith("_ex"))
            return false;
        return true;
    }

    private static String getInstallDirVar() {

        BufferedReader in;
        String line = null;

        String command = null;

        // cmd expands the variable on Windows; elsewhere printenv prints nothing for an unset
        // variable, so readLine returns null.
        if (isWindows)
            command = "cmd /c echo %EGURKHA_INSTALL_DIR%";
        else
            command = "printenv EGURKHA_INSTALL_DIR";

        in = executeProgram(command);

        if (in != null) {
            try {

                // Only the first line of the output is used.
                if ((line = in.readLine()) != null) {
                    // Closing first waits for the command; a nonzero exit status throws into the
                    // catch, which returns null even though a line was read.
                    in.close();
                    line = line.trim();

                    // A line of only spaces, or the name that cmd echoes for an unset variable,
                    // counts as no value.
                    if (line.equals("") || line.equals("%EGURKHA_INSTALL_DIR%")) {
                        System.out.println("Failed to get eG Install Dir ...");
                        return null;
                    } else {
                        return line;
                    }
                }
                // No output at all falls through to the failure message below.
                try { in.close(); } catch (Exception e) {};

            } catch (Exception ex) {
                ex.printStackTrace();
                try { in.close(); } catch (Exception e) {};
                return null;
            }
        }
        System.out.println("Execution of command for install dir failed!");
        return null;
    }

    public static String getHostName() {
        try {
            // Turns the local address into text and looks the name up in reverse; the name comes
            // back in lower case, or as the address text when no name is found, and an empty
            // string when the local host cannot be resolved.
            String ip = InetAddress.getLocalHost().getHostAddress();
            return InetAddress.getByName(ip).getHostName().toLowerCase();
        } catch (UnknownHostException uex) {
            return "";
        }
    }

    public static String getHostName(String ip) {
        try {
            // Any failure returns ip unchanged rather than throwing.
            return InetAddress.getByName(ip).getHostName().toLowerCase();
        } catch (Exception uex) {
            return ip;
        }
    }

    public static BufferedReader executeProgram(String command)
    {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            // Runtime.exec(String) splits the command at whitespace, so a single argument must not
            // contain spaces; a failed start returns null.
            process = runtime.exec(command);
            if (process == null)
                return null;
            // Only stdout is read; closing the reader ends the program's other streams and waits for it.
            return new ProgramReader(process);
        } catch (Exception exObj) {
        	return null;
        }
    }

    /**
     * Reads a program's standard output; close fails when the program's exit status is not 0.
     */
    private static class ProgramReader extends BufferedReader {
        private Process process;

        ProgramReader(Process process) throws IOException {
            super(new InputStreamReader(process.getInputStream(), "UTF-8"));
            this.process = process;
        }

        public void close() throws IOException {
            // An interrupted wait is turned into an IOException as well, so callers see every
            // failure of close as an IOException.
            super.close();
            process.getOutputStream().close();
            process.getErrorStream().close();
            try {
                if (process.waitFor() != 0)
                    throw new IOException("Exit status " + process.exitValue());
            } catch (InterruptedException ie) {
                throw new IOException(ie.toString());
            }
        }
    }

    public static boolean fileRename(File file1, File file2)
    {
        String file1Name = file1.getAbsolutePath();
        String file2Name = file2.getAbsolutePath();
        // A move that keeps every byte is tried first, then a text copy followed by a delete, and
        // a rename only when both copies fail.
        try {
            Files.move(file1.toPath(), file2.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception ex) {
        }
        // fileCopy and safeCopy rewrite text line by line: line endings become the platform
        // separator and a last line gains a terminator, unlike Files.move and renameTo, which keep
        // the bytes.
        if(fileCopy(file1Name, file2Name) || safeCopy(file1Name, file2Name)) {
            File file = new File(file1Name);
            file.delete();
            return true;
        }
        return file1.renameTo(file2);
    }

    public static boolean fileRename(String filename1, String filename2)
    {
        try {
            // Same order of attempts as the File version above.
            Files.move(new File(filename1).toPath(), new File(filename2).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception ex) {
        }
        if(fileCopy(filename1, filename2) || safeCopy(filename1, filename2)) {
            File file1 = new File(filename1);
            file1.delete();
            return true;
        }
        return (new File(filename1)).renameTo(new File(filename2));
    }

    public static boolean renameOnWindows(String pOld, String pNew) {
        return renameOnWindows(pOld, pNew, true);
    }

    public static boolean renameOnWindows(String pOld, String pNew, boolean b_debug)
    {
        String command, command2, oldFileName, newFileName, srcDir, destDir;
        
        // Convert slashes if need be
        pOld = replace(pOld, "/", "\\");
        pNew = replace(pNew, "/", "\\");      
        
        File old = new File(pOld);
        if(!old.exists()) {
        	sop("Source file does not exist");
            return false;
        }

        File nnew = new File(pNew);
        oldFileName= old.getName();
        newFileName = nnew.getName();

        srcDir = old.getParent();
        destDir = nnew.getParent();
        // Example: pOld C:/a/x.txt and pNew D:/b/y.txt give cmd /c ren C:\a\x.txt y.txt and then
        // cmd /c move C:\a\y.txt D:\b, so the file is renamed in place and then moved.
        StringBuffer sb1 = new StringBuffer(512);
        synchronized(sb1)
        {
            sb1.append("cmd /c ren ");
            sb1.append(pOld);
            sb1.append(" ");
            sb1.append(newFileName);
        }
        command = sb1.toString();
        StringBuffer sb2 = new StringBuffer(512);
        synchronized(sb2)
        {
            sb2.append("cmd /c move ");
            sb2.append(srcDir);
            sb2.append("\\");
            sb2.append(newFileName);
            sb2.append(" ");
            sb2.append(destDir);
        }
        command2 = sb2.toString();

        // An existing destination is deleted before either command runs, so it is gone even when a
        // command then fails.
        if(nnew.exists()) {
            nnew.delete();
        }

        // A command fails when its output cannot be read or it exits nonzero, see
        // callExecuteProgram; a failed ren stops before the move.
        if(!callExecuteProgram(command)) {
            return false;
        }

        if(!callExecuteProgram(command2)) {
            return false;
        }
        return true;
    }

    public static boolean safeCopy(String filename1, String filename2)
    {
        File file1 = new File(filename1);
        File file2 = new File(filename2);


        // retry runs from 9 down to 0, so up to 10 attempts run back to back with no pause.
        int retry = 10;
        while(--retry >= 0) {
            if(file1 != null && file2 != null) {
                if(safeCopy(file1, file2)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean safeCopy(String filename1, String filename2, boolean b_debug)
    {
        return safeCopy(filename1, filename2);
    }

    public static boolean safeCopy(File file1, File file2)
    {
        return safeCopy(file1, file2, true);
    }

    public static boolean safeCopy(File file1, File file2, boolean b_debug)
    {
        BufferedReader in = null;
        PrintWriter out = null;
        Vector v = new Vector();
        int i = 0;
        String lineBuffer = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file1), StandardCharsets.UTF_8.newDecoder()));
            while((lineBuffer = in.readLine()) != null) {
                v.addElement(lineBuffer);
            }
            in.close();
            in = null;

            // The destination is opened only after the whole source is in memory, so a decoding
            // failure leaves it untouched; the cost is holding every line of the file at once.
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file2), "UTF-8"));
            String str = null;
            for(i = 0; i < v.size(); i++) {
                str = (String) v.get(i);
                out.println(str);
            }
            out.close();
            // PrintWriter hides write errors; checkError after close reports them.
            if(out.checkError())
                return false;
            out = null;
            str = null;
            return true;
        } catch (MalformedInputException mfex) {
            if(out != null)
                try { out.close(); } catch (Exception e) {};
            out = null;

            if(in != null)
                try { in.close(); } catch (Exception e) {};
            in = null;

            return safeCopy2(file1, file2, b_debug);
        } catch (Exception ex) {
            if(out != null)
                try { out.close(); } catch (Exception e) {};
            out = null;

            if(in != null)
                try { in.close(); } catch (Exception e) {};
            in = null;
            return false;
        }
    }

    public static boolean safeCopy2(File file1, File file2, boolean b_debug)
    {
        BufferedReader in = null;
        PrintWriter out = null;
        Vector v = new Vector();
        int i = 0;
        String lineBuffer = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file1)));
            while((lineBuffer = in.readLine()) != null) {
                v.addElement(lineBuffer);
            }
            in.close();
            in = null;

            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file2)));
            String str = null;
            for(i = 0; i < v.size(); i++) {
                str = (String) v.get(i);
                out.println(str);
            }
            out.close();
            if(out.checkError())
                return false;
            out = null;
            str = null;
            return true;
        } catch (Exception ex) {
            if(out != null)
                try { out.close(); } catch (Exception e) {};
            out = null;

            if(in != null)
                try { in.close(); } catch (Exception e) {};
            in = null;
            return false;
        }
    }

    public static boolean fileCopy(String filename1, String filename2)
    {
        return fileCopy(filename1, filename2, true);
    }

    public static boolean fileCopy(String filename1, String filename2, boolean b_debug)
    {
        BufferedReader in = null;
        PrintWriter out = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(filename1), StandardCharsets.UTF_8.newDecoder()));
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filename2), "UTF-8"));
            String str = null;
            while((str = in.readLine()) != null) {
                out.println(str);
            }
            in.close();
            out.close();
            if(out.checkError())
                return false;
            in = null;
            out = null;
            str = null;
            return true;
        } catch (MalformedInputException mfex) {
            if(out != null)
                try { out.close(); } catch (Exception e) {};
            out = null;

            if(in != null)
                try { in.close(); } catch (Exception e) {};
            in = null;

            return fileCopy2(filename1, filename2, b_debug);
        } catch (Exception ex) {
            if(out != null)
                try { out.close(); } catch (Exception e) {};
            out = null;

            if(in != null)
                try { in.close(); } catch (Exception e) {};
            in = null;
            return false;
        }
    }

    public static boolean fileCopy2(String filename1, String filename2, boolean b_debug)
    {
        BufferedReader in = null;
        PrintWriter out = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(filename1)));
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(filename2)));
            String str = null;
            while((str = in.readLine()) != null) {
                out.println(str);
            }
            in.close();
            out.close();
            if(out.checkError())
                return false;
            in = null;
            out = null;
            str = null;
            return true;
        } catch (Exception ex) {
            if(out != null)
                try { out.close(); } catch (Exception e) {};
            out = null;

            if(in != null)
                try { in.close(); } catch (Exception e) {};
            in = null;
            return false;
        }
    }

    public static boolean callExecuteProgram(String command) {
        BufferedReader output = null;
        String line = null;
        // True only when all output is read and close sees exit status 0; lines pass through sop,
        // so they print only when b_debug is set.
        if((output = executeProgram(command)) != null) {
            try {
                while((line=output.readLine()) != null) {
                    sop(line);
                }
                try {
                    if(output != null) output.close();
                } catch(Exception ex) {
                    return false;
                }
                output = null;
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    if(output != null) output.close();
                } catch(Exception exp) {
                }
                output = null;
                return false;
            }
        } else
            sop("Buffered reader is NULL");

        return false;
    }

    public static String replace(String sInput, String sOld, String sNew)
    {
        int oldIndex;
        do
        {
            // Each pass rebuilds the string around the first match and searches again from index
            // 0, so the loop ends only when no match remains; e.g. a/b/c with / to \ takes three
            // passes, the last finding nothing.
            oldIndex = sInput.indexOf(sOld);
            if(oldIndex >= 0)
            {
                StringBuffer sb = new StringBuffer(512);
                synchronized(sb)
                {
                    sb.append(sInput.substring(0, oldIndex));
                    sb.append(sNew);
                    sb.append(sInput.substring(oldIndex + sOld.length()));
                }
                sInput = sb.toString();
            }
        } while(oldIndex >= 0);
        return sInput;
    }

    public static void sop(String message) {
        // b_debug is a static field that starts false, so nothing prints unless code sets it.
        if(b_debug)
            System.out.println(message);
    }

    public static boolean isManagerIpConfigured(String ip) {
        return false;
    }

    public static boolean fileRename(String filename1, String filename2, boolean b_debug)
    {
        File file1 = new File(filename1);
        File file2 = new File(filename2);
        // This overload tries renameTo first, then renameOnWindows, then a text copy and a delete
        // of the source; unlike the two-argument forms, it never uses Files.move.
        boolean ret = file1.renameTo(file2);
        if(!ret) {
            if(!renameOnWindows(filename1, filename2, false)) {
                if(fileCopy(filename1, filename2, false) || safeCopy(filename1, filename2, false)) {
                    file1.delete();
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                ret = true;
            }
        }
        return ret;
    }
}
