package com.ralnetra.dp;

import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfEObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is returned from the DP user callback completion function.
 * To create the different supported variants use the newXyz methods of Completion.
 */
public class CompletionRangeEnumReply extends Completion {

    private int keySize;
    /**
     * Rows keep insertion order, and encode writes them in that same order.
     */
    private ArrayList<String[]> entryArr;
    
    /** @hidden @exclude <br/> */
    protected CompletionRangeEnumReply(int keySize) {
        this.keySize = keySize;
        entryArr = new ArrayList<String[]>();
    }
  
    /**
     * Add a row of completion values
     * @param keyValues string array of key values. Its size should match the keySize given at creation
     */
    public void addEntryKeyValues(String []keyValues) throws DpCallbackException {
        if (keyValues == null)
            throw new DpCallbackException("keyValues array is null");
        if (keyValues.length != keySize)
            throw new DpCallbackException("keyValues array illegal length '" + keyValues.length + "', expected '" + keySize +"'");
        
        // The caller's array is stored as given, so later changes to it show up in the reply;
        // validate rechecks rows for this reason.
        entryArr.add(keyValues);
    }
  
    /**
     * Add a row of completion values
     * @param  keyList List<String> of key values. Its size should match the keySize given at creation
     */
    public void addEntryKeyValues(List<String> keyList) throws DpCallbackException {
        if (keyList == null)
            throw new DpCallbackException("keyList List is null");
        if (keyList.size() != keySize)
            throw new DpCallbackException("keyList List illegal length '" + keyList.size() + "', expected '" + keySize +"'");
        
        // toArray copies into a new array, so later changes to keyList do not alter the stored
        // row; null elements are not rejected here.
        entryArr.add(keyList.toArray(new String[0]));
    }
  
    /** @hidden @exclude <br/> 
     */
    protected ConfEList encode() {
        // (keySize, numEntry, entry[0].key0 .. entry[0].keyN,  entry[1].key0 .. entry[1].keyN, ... entry[M].key[N])
        // 2 header values + M * (key values) 
        ConfEObject []eObjArr = new ConfEObject[2 + entryArr.size()*keySize];
        // Example: keySize 2 with 3 rows gives 2 + 3*2 = 8 slots, keySize then row count then six
        // keys row by row.
        int offset = 0;
        eObjArr[offset++] = new ConfEInt(keySize);
        eObjArr[offset++] = new ConfEInt(entryArr.size());
        
        for (String []keyArr : entryArr) { // for each row of key values
            for (int j = 0; j < keySize; j++) { // for each key element/column
                // Relies on every row holding keySize entries; a shorter row would throw
                // ArrayIndexOutOfBoundsException here.
                eObjArr[offset++] = new ConfEBinary(keyArr[j]);
            }
        }
        
        return new ConfEList(eObjArr);
    }
  
    /** @hidden @exclude <br/> */
    protected void validate() throws DpCallbackException {
        // Failures here throw RuntimeException, not the declared DpCallbackException, and also
        // catch null elements that addEntryKeyValues lets through.
        for (String []keyArr : entryArr) {
            if (keyArr == null) 
                throw new RuntimeException("keyValues array for entry is null");
            if (keyArr.length != keySize)
                throw new RuntimeException("keyValues array for entry has " + "length '" + keyArr.length + "', expected '" + keySize +"', values = " + Arrays.toString(keyArr));
            for (int j = 0; j < keySize; j++) {
                if (keyArr[j] == null) 
                    throw new RuntimeException("entry has keyValues array containing null values : " + Arrays.toString(keyArr));
            }
        }
    }
}
