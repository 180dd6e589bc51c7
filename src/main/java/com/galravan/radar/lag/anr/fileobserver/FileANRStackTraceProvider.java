/*
 * Parses an ANR trace text file into per-thread stack providers, for the current process only.
 * getStackTraceProviderMap reads line by line as a small state machine: it skips lines until the
 * one that starts this pid's section. Inside the section, each line containing "tid=" begins a
 * thread whose header gives name, priority, tid and state, and the lines after it, up to a blank
 * line, become that thread's frames. Reading stops at this pid's end marker or at end of file. An
 * IOException is logged and whatever was parsed so far is returned.
 */
package com.galravan.radar.lag.anr.fileobserver;

import com.galravan.radar.core.IStackTraceProvider;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarIOUtils;
import com.galravan.radar.lag.anr.IANRStackTraceProvider;
import com.galravan.radar.lag.anr.SimpleThreadInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileANRStackTraceProvider implements IANRStackTraceProvider {
    private File traceFile;

    public FileANRStackTraceProvider(File traceFile) {
        this.traceFile = traceFile;
    }

    @Override
    public Map<SimpleThreadInfo, IStackTraceProvider> getStackTraceProviderMap() {
        RadarDebugger.d( "getStackTraceProviderMap");

        // A HashMap, so the returned threads have no defined order.
        Map<SimpleThreadInfo, IStackTraceProvider> result = new HashMap<>();
        BufferedReader reader = null;

        try{
            reader = new BufferedReader(new FileReader(traceFile));

            int myPid = android.os.Process.myPid();

            String line;
            // This process's section runs from the line containing "pid <myPid> " to the line
            // containing "end <myPid> ", so a pid that only begins with these digits is skipped.
            String start = "pid "+myPid+" ";
            String end = "end "+myPid+" ";
            String threadStart = "tid=";

            // findProcess turns true once this pid's section starts; findThread is true while the
            // frame lines of one thread are being collected.
            boolean findProcess = false;
            boolean findThread = false;
            List<String> arrayList = new ArrayList<>();
            SimpleThreadInfo simpleThreadInfo = null;

            while ((line=reader.readLine())!=null){
                if(findProcess){
                   if(findThread){
                       // A blank line closes a thread block. A block that is still open when the
                       // file ends is never added.
                       if(line.trim().equals("")){
                           findThread = false;
                           if(simpleThreadInfo!=null){
                               // Copied to an array because arrayList is cleared and reused for
                               // the next thread.
                               final String[] strings = arrayList.toArray(new String[0]);
                               result.put(simpleThreadInfo, new IStackTraceProvider() {
                                   @Override
                                   public String[] getStackTraces() {
                                       return strings;
                                   }
                               });
                           }
                           simpleThreadInfo = null;
                           arrayList.clear();
                       }else {
                           line = line.trim();
                           if(line.startsWith("at ")){
                               // For example, "at android.os.MessageQueue.nativePollOnce(Native
                               // Method)" is stored as
                               // "android.os.MessageQueue.nativePollOnce(Native Method)".
                               line = line.replace("at ","");
                           }
                           arrayList.add(line);
                       }
                   }else {
                       if(line.contains(threadStart)){
                           findThread = true;

                           // For example, the header "main" prio=5 tid=1 Native gives name main,
                           // priority 5, tid 1 and state Native.
                           Pattern pattern = Pattern.compile("\"(.*)\".*prio=(\\d+).*tid=(\\d+)\\s(.*)");
                           Matcher matcher = pattern.matcher(line);

                           // When the header does not match, findThread is still true, so the
                           // following lines are collected but then dropped at the blank line
                           // because simpleThreadInfo is null.
                           if(matcher.find()){
                               String threadName = matcher.group(1);
                               String priority = matcher.group(2);
                               String tid = matcher.group(3);
                               String state = matcher.group(4);

                               simpleThreadInfo = new SimpleThreadInfo(threadName, Long.parseLong(tid));

                               arrayList.clear();
                               // The stored lines begin with this priority/state line, ahead of
                               // the frames.
                               arrayList.add("priority: " + priority + " state: " + state);
                           }

                       }else if(line.contains(end)){
                           RadarDebugger.d( "read trace file finish");
                           break;
                       }
                   }
                }else {
                    if(line.contains(start)){
                        RadarDebugger.d( "read trace file start");
                        findProcess = true;
                    }
                }
            }
        } catch (IOException e) {
            RadarDebugger.printStackTraces(e);
        }finally {
            RadarIOUtils.closeAllQuietly(reader);
        }

        return result;
    }
}
