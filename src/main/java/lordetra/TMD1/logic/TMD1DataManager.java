/*
 * Keeps an in-memory history of jump results as a list of HistoryRecord objects, with two parallel
 * lists holding display tokens and comments at the same index as their record. Each update
 * overload turns a result into a record. It then either rewrites the last record, when the same
 * mode continues and neither the skill count nor the total went down, or appends a new one.
 * Selection state picks a record and, within it, which column entry its token shows. saveHistory
 * and loadHistory serialize all of this state in one fixed field order, and the constructor loads
 * it back from a file.
 */
package lordetra.TMD1.logic;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lordetra.TMD1.protocol.TMDCommandParser.SkillAsyncInfo;
import lordetra.bundle.AppProperties;

/**
 * Loads, saves and maintains history
 *
 */
public class TMD1DataManager {

    private final static Logger logger = Logger.getLogger(TMD1DataManager.class.getName()); 

    /**
     * One history entry; it is serialized as part of the records list, so its fields make up part
     * of the saved file format.
     */
    public static class HistoryRecord implements Serializable{
        /**
         * Columns of formatted numbers with one entry per skill in each: times, deductions and
         * totals for S records, times and running totals for T records; the last column supplies
         * the value shown in the token.
         */
        public List<List<String>> data; // order_number->extra_data
        /**
         * The same position applies in every column; -1 makes createToken leave the value out of
         * the token.
         */
        public int selectedIndex; //index in data array which was selected
        public char recordType; // times format : T, points format: S
        public String token; //cached token string
        public String comment = "";
    }
    
    /**
     * Not final because setFilebasedir prepends a directory to it.
     */
    public static String DEFAULT_HISTORY_FILE_NAME ="01-history.sam";
    public static final String HISTORY_FILE_PROPERTY ="hfile";
    public static final String DEFAULT_HISTORY_FILE_TOKEN ="history.sam";
    public static final String HISTORY_FILE_DELIMITER ="-";

    public static final char RECORD_SYN ='S';
    public static final char RECORD_TRA ='T';
    public static final char RECORD_NOT_SET ='N';

    public static final String CSV_DELIMITER =";";

    /**
     * Returned by update when the last record was rewritten instead of a new one being appended.
     */
    public static final String NO_NEW_TOKEN_STRING ="%%%-- no new tokens --%%%%";
    
    private boolean historyLoaded;

    
    /**
     * Also stores dir in filebase, which getNextName puts before every candidate name; each call
     * prepends dir to DEFAULT_HISTORY_FILE_NAME again, so a second call stacks both directories.
     */
    public static void setFilebasedir (String dir) {
        DEFAULT_HISTORY_FILE_NAME = dir+DEFAULT_HISTORY_FILE_NAME;
        filebase = dir;
    }
    
    /**
     * The token index is records.size() taken before the add, which is the new record's position;
     * all three lists grow together so an index into one matches the others.
     */
    protected String startNewRecord(HistoryRecord newRecord) {
        newRecord.token = createToken(newRecord,records.size());
        records.add(newRecord);
        tokens.add(newRecord.token);
        comments.add(newRecord.comment);
        return newRecord.token;
    }

    /**
     * Rewrites the last record in place, keeping its comment and recordType, so the list must not
     * be empty; its token is rebuilt from newRecord and replaced at the same index.
     */
    protected void updateCurRecord(HistoryRecord newRecord) {
        HistoryRecord r = records.get(records.size()-1);
        r.data = newRecord.data;
        r.selectedIndex = newRecord.selectedIndex;
        r.token = createToken(newRecord,records.size()-1);
        tokens.set(records.size()-1, r.token);
        
    }

    /**
     * After this the next update of either kind starts a new record, since neither mode check
     * matches RECORD_NOT_SET.
     */
    public void pauseMode () {
        curMode = RECORD_NOT_SET;
    }
    
    /**
     * Tries names after filebase numbered from 1, padding numbers below 10 with a zero, and
     * returns the first with no existing file; e.g. if 01-history.sam and 02-history.sam exist it
     * returns filebase plus 03-history.sam.
     */
    public static String getNextName(String filename) {
        int num=1;
        String newName = DEFAULT_HISTORY_FILE_NAME;
        do {
            newName = filebase+""+num+HISTORY_FILE_DELIMITER+DEFAULT_HISTORY_FILE_TOKEN;
            if (num<10)
                newName = filebase+"0"+num+HISTORY_FILE_DELIMITER+DEFAULT_HISTORY_FILE_TOKEN;
            num++;
        } while((new File(newName)).exists());
        return newName;
    }

    protected ArrayList<String> tokens = new ArrayList<String>();
    protected ArrayList<String> comments = new ArrayList<String>();

    /**
     * Record i, tokens entry i and comments entry i describe the same history entry.
     */
    protected ArrayList<HistoryRecord>records = new ArrayList<HistoryRecord>();

    /**
     * -1 means no record is selected.
     */
    protected int selectedRecordIndex;
    /**
     * Mode of the last update, compared by the next update to decide whether to continue the last
     * record or start a new one.
     */
    protected char curMode;

    /**
     * Last values passed to the points update, compared against the next points call.
     */
    protected int totalAsyncMs;
    protected int totalDeduct;
    protected List<SkillAsyncInfo> perSkillInfo;

    /**
     * Last values passed to the times update; totalTimeMs holds the recomputed per-skill sum, not
     * the caller's argument.
     */
    protected int totalTimeMs;
    protected char trampoline;
    protected List<Integer> perSkillTime;

    private static String filebase;
    /**
     * Starts with no mode and no selection; loadHistory replaces these and every list only if the
     * whole file reads without error.
     */
    public TMD1DataManager(String filename) {
        curMode = RECORD_NOT_SET;
        selectedRecordIndex = -1;
        loadHistory(filename);
    }
    
    public void setComment (int tokenIndex, String comment) {
        records.get(tokenIndex).comment = comment;
        comments.set(tokenIndex, comment);
    }
    
    public List<String> getComments() {
        return comments;
    }
    
    /**
     * These getters return the fields themselves, so changes made by callers alter this manager's
     * state and what saveHistory writes.
     */
    public ArrayList<HistoryRecord> getRecords() {
        return records;
    }
    
    public ArrayList<String> getTokens() {
        return tokens;
    }
    
    /**
     * The label is the 1-based position and record type, plus the selected entry of the last
     * column and its 1-based index; e.g. num 2, type T, last column ["1.200","2.500"],
     * selectedIndex 1 gives "3. T 2.500 (2)", while empty data, an empty last column or
     * selectedIndex -1 give just "3. T".
     */
    String createToken(HistoryRecord hr,int num){

        if (hr.data.size()==0 || hr.data.get(hr.data.size()-1).isEmpty() || hr.selectedIndex == -1) {
            return ""+(num+1)+". "+hr.recordType;
        }

        return ""+(num+1)+". "+hr.recordType+" "+hr.data.get(hr.data.size()-1).get(hr.selectedIndex)+" ("+(hr.selectedIndex+1)+")";
    }

    /**
     * Builds a points record with three columns, setting selectedIndex to the last skill whose
     * deduction equals totalDeduct, or 0 if none does.
     */
    HistoryRecord createRecord(int totalAsyncMs,int totalDeduct, List<SkillAsyncInfo> perSkillInfo) {
        ArrayList<String> times = new ArrayList<String>(perSkillInfo.size());
        ArrayList<String> deductions = new ArrayList<String>(perSkillInfo.size());
        ArrayList<String> totals = new ArrayList<String>(perSkillInfo.size());
        //selectedIndex points to selected item from last in incoming perSkillInfo
        int selectedIndex = 0;
        int curIndex = 0;
        for (SkillAsyncInfo info:perSkillInfo) {
            if (info.asyncDeduction==totalDeduct)
                selectedIndex=curIndex;
            curIndex++;
            //select info belonging to recordtype (points)
            float ftime = info.asyncTime/1000f;
            float fdeduct = info.asyncDeduction/10f;
            // curIndex is already incremented, so the total is ten per skill counted so far minus
            // the deduction, in tenths; e.g. second skill, asyncTime 1234, deduction 3 gives
            // "1.234", "0.3", "1.7", formatted in the default locale.
            float ftotal = (curIndex*10-info.asyncDeduction)/10f;
            times.add(String.format("%.3f", ftime));
            deductions.add(String.format("%.1f", fdeduct));
            totals.add(String.format("%.1f", ftotal));
        }
        //create record with three extra data tokens
        HistoryRecord rec = new HistoryRecord();
        rec.data = new ArrayList<List<String>>(2);
        rec.data.add(times);
        rec.data.add(deductions);
        rec.data.add(totals);
        rec.recordType = RECORD_SYN;
        rec.selectedIndex = selectedIndex;
        return rec;
    }

    /**
     * Builds a times record with per-skill and running-total columns; selectedIndex is the last
     * skill whose running total equals totalTime, and since update passes the full sum that is the
     * final skill, e.g. [1200, 1300] gives times "1.200","1.300", totals "1.200","2.500" and index
     * 1.
     */
    HistoryRecord createRecord(int totalTime,char trampoline, List<Integer> perSkillTime) {
        ArrayList<String> times = new ArrayList<String>(perSkillTime.size());
        ArrayList<String> totals = new ArrayList<String>(perSkillTime.size());
        //selectedIndex points to selected item from last in incoming perSkillTime
        int total = 0;
        int selectedIndex = 0;
        int curIndex = 0;
        for (Integer skillTime:perSkillTime) {
            total+=skillTime;
            if (total==totalTime)
                selectedIndex=curIndex;
            curIndex++;
            //select info belonging to recordtype (times)
            float ftime = skillTime/1000f;
            float ftotal = total/1000f;
            times.add(String.format("%.3f", ftime));
            totals.add(String.format("%.3f", ftotal));
        }
        //create record with two extra data tokens
        HistoryRecord rec = new HistoryRecord();
        rec.data = new ArrayList<List<String>>(2);
        rec.data.add(times);
        rec.data.add(totals);
        rec.recordType = RECORD_TRA;
        rec.selectedIndex = selectedIndex;
        return rec;
    }

    //return new token string or NO_NEW_TOKEN_STRING if continuing existing record
    public String update(int totalAsyncMs,int totalDeduct, List<SkillAsyncInfo> perSkillInfo) {
        String res = NO_NEW_TOKEN_STRING;
        // Continues the current record only while the mode is still points and neither the skill
        // count nor the total time shrank; a drop or a mode change starts a new record.
        if (RECORD_SYN==curMode  && 
            perSkillInfo.size()>=this.perSkillInfo.size() && 
            totalAsyncMs>=this.totalAsyncMs) {
            //same record updated
            updateCurRecord(createRecord(totalAsyncMs, totalDeduct, perSkillInfo));
        }
        else 
            res = startNewRecord(createRecord(totalAsyncMs, totalDeduct, perSkillInfo));
        
        curMode = RECORD_SYN;
        
        // Stored after the decision so the next call compares against this one.
        this.totalAsyncMs = totalAsyncMs;
        this.totalDeduct = totalDeduct;
        this.perSkillInfo = perSkillInfo;
        
        return res;
    }

    /**
     * The totalTimeMs argument is discarded and replaced by the sum of perSkillTime, so the stored
     * total and the record's selected index follow the per-skill values.
     */
    public String update(int totalTimeMs,char trampoline, List<Integer> perSkillTime) {
        String res = NO_NEW_TOKEN_STRING;
        int realTotal = 0;
        for(Integer i:perSkillTime)
            realTotal+=i;
        totalTimeMs = realTotal;

        if (RECORD_TRA==curMode && 
            perSkillTime.size()>=this.perSkillTime.size() &&
            totalTimeMs>=this.totalTimeMs)
            updateCurRecord(createRecord(totalTimeMs, trampoline, perSkillTime));
        else
            res = startNewRecord(
                createRecord(totalTimeMs, trampoline, perSkillTime));

        curMode = RECORD_TRA;
        this.totalTimeMs = totalTimeMs;
        this.trampoline = trampoline;
        this.perSkillTime = perSkillTime;
        return res;
    }
    
    /**
     * Selects record in tokens
     * @param index index of token in tokens array
     * @return selected record, or null for an invalid index
     */
    public HistoryRecord selectRecord(int index){
        // An out-of-range index returns null and leaves the previous selection unchanged.
        if (records.size()>index && index>=0) {
            selectedRecordIndex=index;
            return records.get(index);
        }
        return null;
    }
    
    /**
     * Changes which column entry the selected record shows and rebuilds its token at the same
     * index; throws IllegalStateException when nothing is selected.
     */
    public void updateSelectedRecordIndex (int index) {
        HistoryRecord r = getSelected();
        if (r == null) {
            throw new IllegalStateException("No records selected");
        }
        r.selectedIndex = index;
        r.token = createToken(r,selectedRecordIndex);
        tokens.set(selectedRecordIndex, r.token);
    }
    
    /**
     * True when the selection is the last record, the only one update can still rewrite.
     */
    public boolean isCurrentSelected() {
        if (records.size()==0)
            return false;
        return selectedRecordIndex==records.size()-1;
    }

    public HistoryRecord getSelected(){
        if (selectedRecordIndex>-1 && selectedRecordIndex<records.size())
            return records.get(selectedRecordIndex);
        return null;
    }

    public Integer getSelectedIndex(){
        return selectedRecordIndex;
    }
    
    public void close() {
        saveHistory();
    }
    
    
    /**
     * Writes tokens, records, mode, both sets of last update values, selection and comments in the
     * exact order loadHistory reads them, so a change on one side needs the same change on the
     * other. The file name comes from the hfile property, else DEFAULT_HISTORY_FILE_NAME, and
     * errors are only logged.
     */
    public void saveHistory() {
        String filename = AppProperties.getProperty(HISTORY_FILE_PROPERTY, DEFAULT_HISTORY_FILE_NAME);
       
        ObjectOutputStream outputStream = null;
        try {
            outputStream = new ObjectOutputStream(new FileOutputStream(filename));
            outputStream.writeObject(tokens);
            outputStream.writeObject(records);
            outputStream.writeChar(curMode);
            outputStream.writeInt(totalAsyncMs);
            outputStream.writeInt(totalDeduct);
            outputStream.writeObject(perSkillInfo);
            outputStream.writeInt(totalTimeMs);
            outputStream.writeChar(trampoline);
            outputStream.writeObject(perSkillTime);
            outputStream.writeInt(selectedRecordIndex);
            outputStream.writeObject(comments);
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARNING, "File not found "+ filename, ex);
        } catch(IOException ex) {
            logger.log(Level.WARNING, "IO error", ex);
        } finally {
            // Runs even after a failed write, so the file handle is released.
            try {
                if(outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "IO error", ex);
            }
        }
    }
    
    /**
     * A missing file keeps the constructor's defaults and leaves historyLoaded false.
     */
    private void loadHistory (String filename){
        ObjectInputStream inputStream = null;
        FileInputStream fileStream = null;
        File f = new File(filename);
        if (false==f.exists()) {
            logger.log(Level.INFO, "No history file found "+ filename+"(will create on first save)");
            return;
        }        
        historyLoaded = false;
        try{
            fileStream = new FileInputStream(filename);
            inputStream = new ObjectInputStream(fileStream);
            //this construction allows to read into tmp values and atomically assign to 
            //properties only if everything is loaded properly
            ArrayList<String> tokensTmp = (ArrayList)inputStream.readObject();
            ArrayList<HistoryRecord> recordsTmp = (ArrayList)inputStream.readObject();
            char curModeTmp = inputStream.readChar();
            int totalAsyncMsTmp = inputStream.readInt();
            int totalDeductTmp = inputStream.readInt();
            List<SkillAsyncInfo> perSkillInfoTmp = (List)inputStream.readObject();
            int totalTimeMsTmp = inputStream.readInt();
            char trampolineTmp = inputStream.readChar();
            List<Integer> perSkillTimeTmp = (List)inputStream.readObject();
            int selectedRecordIndexTmp = inputStream.readInt();
            ArrayList<String> commentsTmp = (ArrayList)inputStream.readObject();
            
            // Reached only when every read succeeded; any exception skips all assignments, so
            // state stays as it was and historyLoaded stays false.
            tokens = tokensTmp;
            records = recordsTmp;
            curMode = curModeTmp;
            totalAsyncMs = totalAsyncMsTmp;
            totalDeduct = totalDeductTmp;
            perSkillInfo = perSkillInfoTmp;
            totalTimeMs = totalTimeMsTmp;
            trampoline = trampolineTmp;
            perSkillTime = perSkillTimeTmp;
            selectedRecordIndex = selectedRecordIndexTmp;
            comments = commentsTmp;
            logger.log(Level.INFO, "History loaded from "+ filename);
            historyLoaded = true;
        }catch(EOFException ex){   
            logger.log(Level.WARNING, filename, ex);
        } catch (ClassNotFoundException ex) {
            logger.log(Level.WARNING, filename, ex);
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARNING, filename, ex);
        } catch(IOException ex) {
            logger.log(Level.WARNING, filename, ex);
        } finally{
            try {
                // Closing the ObjectInputStream also closes fileStream; fileStream is closed
                // directly only when the ObjectInputStream constructor failed, e.g. on a bad
                // stream header.
                if(inputStream != null) {
                    inputStream.close();
                } else if(fileStream != null) {
                    fileStream.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, filename, ex);
            }
        }
    }

    public char getCurMode () {
        return curMode;
    }
    
    public boolean isHistoryLoaded() {
        return historyLoaded;
    }

}
