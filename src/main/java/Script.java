public final class Script {
    // Every row of the script: row 0 [flagIdx, flagValue, mode], the trigger rows, the command rows,
    // the end row [-100] and the result row.
    public short[][] scriptRows;
    // The script's string table (names and texts of the dialogs).
    public String[] texts;
    // The current row.
    public int stepIndex;
    // True while a blocking command runs.
    public boolean waiting;
    // Column of the result row written to the flags when the script ends.
    public int value;

    /**
     * Back to row 0, with waiting and value cleared.
     */
    public final void rewind() {
        stepIndex = 0;
        waiting = false;
        value = 0;
    }

    /**
     * There is no bound check, so callers must stop at the end row.
     */
    public final void advanceStep() {
        stepIndex++;
    }
}
