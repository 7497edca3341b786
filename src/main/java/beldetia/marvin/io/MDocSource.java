package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class MDocSource implements Iterable {

    private boolean iteratorCreated = false;

    /**
     * Reads the next document from the source text.
     * @return next document from the source text or null if there is no more document
     * @see #getDocLabel(int,MDocument)
     */
    public abstract MDocument nextDoc() throws IOException;

    /**
     * Closes the document source.
     */
    public void close() throws IOException {
    }

    public String getDocLabel(int rec, MDocument doc) {
        return String.valueOf(rec + 1);
    }

    /**
     * Skips over the next record (molecule, reaction etc) from the document source.
     * @return true if there was a record to skip, false otherwise
     * @throws IOException if an I/O error occured during stream reading
     */
    public abstract boolean skipRecord() throws IOException;


    /**
     * returns true if this is a rewindable document source
     **/
    public abstract boolean isRewindable();

    /**
     * seeks "recordIndex"'th record
     **/
    public abstract void seekRecord(int recordIndex, MProgressMonitor progress) throws EOFException, IOException;

    /**
     * Seeks the record at "fraction" of the range beginning at "start".
     * Only every "step"th element is considered. First element is at
     * offset 0 from the "start". The range has "length" records, with
     * length == 0 indicating to the end of the stream. Fractions are
     * floor rounded to a multiple of "step". (Which usually is 1 or 2
     * in formatted files)
     */
    public final void seekRecordAtFraction(double fraction, 
                                           int start, int length, int step, MProgressMonitor progress) throws IOException {
        if (isEndReached()) {
            int count = length == 0 ? getRecordCountMax() : Math.min(getRecordCountMax(), start + length);
            // The end is known here, so count is exact. Adding step-1 before the floor division
            // lets fraction 1 reach the end: start 0, count 10, step 2 and fraction 0.5 give
            // (int)(0.5*11/2)*2 = 4, while fraction 1 gives 10.
            int record = start + (int)(fraction * ((count - start) + step - 1) / step) * step;
            // The rounding can go past the last record, so the target is clamped to count.
            if (record > count) {
                record = count;
            }
            seekRecord(record, progress);
            return;
        }

        if (fraction == 1 && length == 0) {
            getRecordCount();
            seekForward(Integer.MAX_VALUE, progress, 0, null);
            return;
        }

        // The end is not known yet, so the range length comes from the estimate. For example,
        // estimate 100, start 0, fraction 0.35 and step 2 give (int)(35/2)*2 = 34.
        int count0 = length == 0 ? estimateNumRecords() - start : Math.min(estimateNumRecords() - start, length);
        int gotoRec = start + (int)((fraction * count0) / step) * step;
        // A record below the highest one already seen can be reached without reading, so no
        // progress is shown.
        if (gotoRec < getRecordCountMax()) {
            seekRecord(gotoRec, null);
            return;
        }

        // go to the highest known position (end)
        seekRecord(getRecordCountMax(), null);

        int countRem = getRecordCount() - start;
        if (progress != null) {
            // Percentages are shown with one decimal: countRem 250 of count0 1000 gives d = 250,
            // shown as "25.0".
            int d = 1000*countRem/count0;
            String sd = fraction == 0 ? "0" : d/10 + "." + d%10;
            d = (int)(1000*fraction);
            String se = fraction == 1 ? "100" : d/10 + "." + d%10;
            progress.initProgressMonitor("Reading records " + sd + "%-" + se + "%", start + countRem, gotoRec);
        }

        boolean cont = true;
        while (cont) {

            // This is the number of skips needed to reach the next step boundary, always 1 to
            // step. With step 2 and 5 records past start it is 1. When already aligned it is a
            // full step, so every pass reads at least one record.
            int remIn2 = step - (getRecordCount() - start) % step;
            for (int i = 0; i < remIn2 && cont; ++i) {
                // skip over records here
                cont = skipRecord();
            }

            int count;
            // The estimate can change as more records are read, so the target is recomputed on
            // every pass.
            if (length == 0) {
                count = estimateNumRecords() - start;
            } else {
                count = Math.min(estimateNumRecords() - start, length);
            }

            gotoRec = start + (int)((fraction * count) / step) * step;

            if (progress != null) {
                progress.setMaximum(gotoRec);
                progress.setProgressValue(getRecordCount());
                // A cancelled seek returns here, before the final progress maximum is set.
                if (progress.isCanceled()) {
                    return;
                }
            }
            // The seek stops on an exact hit. If the estimate shrank and the target is now behind,
            // it goes back only when the source is rewindable; otherwise it stays past the target.
            if (gotoRec == getRecordCount()) {
                break;
            } else if (gotoRec < getRecordCount()) {
                // we were seeking too deep; need to shallow the search
                if (isRewindable()) {
                    seekRecord(gotoRec, null); 
                }
                break;
            }
        }

        if (progress != null) {
            progress.setMaximum(getRecordCount());
        }
    }

    protected abstract void seekVisitedRecord(int recordIndex) throws IOException;

    /**
     * Skip records forward and make the escaped position. Return
     * with the number of newly escaped records (can be more than
     * position index if end is reached due to lack of rewindability).
     *
     * If the time elapsed exceed graceTime, the runnable tells about it.
     * @param position the index of the wanted record (0th index)
     * @param prog the progress monitor to show the progress of seeking
     */
    public final int seekForward(int position, MProgressMonitor prog, int graceTime, Runnable run) throws IOException {
        int result;
        // A rewindable source jumps straight to records already seen and reads only the part
        // beyond the highest known record. A source that is not rewindable reads on from its
        // current count.
        if (isRewindable()) {
            if (position <= getRecordCountMax()) {
                seekVisitedRecord(position);
                result = position;
            } else {
                seekVisitedRecord(getRecordCountMax());
                result = skipRecords(getRecordCountMax(), position, prog, graceTime, run);
            }
        } else {
            result = skipRecords(getRecordCount(), position, prog, graceTime, run);
        }
        return result;
    }

    /**
     * Skips records from "from" until "to" is reached or the source ends.
     * @param from the index of the first record (0th index)
     * @param to the index of the record to stop at (0th index)
     * @param prog the progress monitor
     * @param graceTime minimum time in milliseconds between two runs of "run"
     * @param run called when new records were found, or null
     */
    protected final int skipRecords(final int from, final int to, MProgressMonitor prog, int graceTime, Runnable run) throws IOException {
        if (prog != null) {
            if (prog.isCanceled()) {
                return from;
            }
            // The monitor is updated only on the AWT event thread; from any other thread
            // invokeAndWait blocks until the update is done. An interrupt is recorded again on the
            // thread, and the skip still goes on.
            if (EventQueue.isDispatchThread()) {
                // A target of Integer.MAX_VALUE means "until the source ends", so the estimate
                // serves as the maximum and the label ends in "...".
                if (to == Integer.MAX_VALUE) {
                    int count = estimateNumRecords();
                    prog.initProgressMonitor("Reading records " + (from + 1) + "-...", from, count);
                } else {
                    prog.initProgressMonitor("Reading records " + (from + 1) + "-" + (to + 1), from, to);
                }
            } else {
                final int fromIndex = from;
                final int toIndex = to;
                try {
                    EventQueue.invokeAndWait(new Runnable() {

                        public void run() {
                            if (prog.isCanceled()) {
                                return;
                            }
                            if (toIndex == Integer.MAX_VALUE) {
                                int count = estimateNumRecords();
                                prog.initProgressMonitor("Reading records " + (fromIndex + 1) + "-...", fromIndex, count);
                            } else {
                                prog.initProgressMonitor("Reading records " + (fromIndex + 1) + "-" + (toIndex + 1), fromIndex, toIndex);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        int count = 0;
        int delay = 1;

        long t1 = System.currentTimeMillis();
        long t2 = t1;

        if (prog != null && prog.isCanceled()) {
            return from;
        }

        int recordCountMax = getRecordCountMax();
        long lastRunTime = System.currentTimeMillis();
        boolean needRun = false;

        int i;
        // The bound is tested before skipRecord, so no record past "to" is read.
        for (i = from; i < to && skipRecord(); ++i) {

            // run is called only when the highest known record grew, and at most once per
            // graceTime milliseconds. A call held back this way is made on cancel or after the
            // loop.
            if (run != null && getRecordCountMax() != recordCountMax) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastRunTime >= graceTime) {
                    run.run();
                    recordCountMax = getRecordCountMax();
                    lastRunTime = currentTime;
                    needRun = false;
                } else {
                    needRun = true;
                }
            }

            // The monitor is updated every "delay" records.
            if (prog != null && ++count >= delay) {

                final int c = estimateNumRecords();
                if (EventQueue.isDispatchThread()) {
                    prog.setMaximum(c);
                    prog.setProgressValue(i);
                } else {
                    final int index = i;
                    try {
                        EventQueue.invokeAndWait(new Runnable() {

                            public void run() {
                                prog.setMaximum(c);
                                prog.setProgressValue(index);
                            }
                        });
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }

                long t0 = System.currentTimeMillis();
                count = 0;

                // delay doubles when updates come less than 50 ms apart and halves, down to 1,
                // when they are more than 100 ms apart, so the update rate stays at about one
                // every 50 to 100 ms.
                if (t0 - t2 < 50) {
                    delay *= 2;
                } else if (t0 - t2 > 100) {
                    delay = delay > 1 ? delay / 2 : 1;
                }

                t2 = t0;
            }

            if (prog != null && prog.isCanceled()) {
                if (needRun && run != null) {
                    run.run();
                }
                return i;
            }

        }

        if (needRun && run != null) {
            run.run();
        }

        // the source ended before the target was reached
        if (i < to) {
            if (prog != null) {
                prog.setMaximum(i);
            }
            return i;
        }

        if (prog != null) {
            if (EventQueue.isDispatchThread()) {
                prog.setProgressValue(prog.getMaximum());
            } else {
                try {
                    EventQueue.invokeAndWait(new Runnable() {

                        public void run() {
                            prog.setProgressValue(prog.getMaximum());
                        }
                    });
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        return to;
    }

    public abstract boolean isEndReached();

    public abstract int getRecordCount();

    public abstract int getRecordCountMax();

    /**
     * Estimates the number of the records in the stream. For size unkown streams,
     * like <tt>SDF</tt>s and <tt>SMILES</tt>s backed by streams, it counts all of the
     * remaining records and adds the result to the number of records read so far.
     * Thus warp back or other byte seek operation does not affect the result of
     * this method. This allows writers of client code to refer to the current escape
     * for determining the limits of the stream. Let <tt>i</tt> be the current
     * position in the stream, <tt>a[i]</tt> be the <tt>i</tt>th record than the
     * loop below visits the records in the stream exactly once.
     * <pre>
     * for (int i = 0; i < estimateNumRecords(); ++i) { ... }
     * </pre>
     */
    public abstract int estimateNumRecords();

    /**
     * return iterator over all molecules of the document
     * @return iterator over all molecules of the document
     */
    public Iterator iterator() {
        return getMoleculeIterator();
    }

    /**
     * Only one iterator can be made per source; a second call throws.
     */
    public final MoleculeIterator getMoleculeIterator() {
        if (iteratorCreated) {
            throw new UnsupportedOperationException("Only one iterator can be created for one MolImporter");
        }
        iteratorCreated = true;
        return new MyMoleculeIterator();
    }

    class MyMoleculeIterator implements MoleculeIterator {

        Molecule molecule = null;
        Throwable error = null;
        double progress; // 0..1, received before reaching the molecule!


        /**
         * The first document is read as soon as the iterator is made, so hasNext knows the answer
         * before next is called.
         */
        public MyMoleculeIterator() {
            loadNext();
        }

        /**
         * A read error is thrown only once. The next document is loaded first, so iteration can go
         * on past a bad record.
         */
        public Molecule next() {
            Molecule retVal = molecule;
            if (error != null) {
                String msg = error.getMessage();
                error = null;
                loadNext();
                throw new NoSuchElementException("Cannot read next molecule. " + msg);
            }
            loadNext();

            return retVal;
        }

        private void loadNext() {
            MDocument doc;
            try {
                // Any Throwable is kept and not thrown here. molecule then keeps its previous
                // value, and hasNext still returns true because of the error.
                doc = nextDoc();
            } catch (Throwable t) {
                error = t;
                return;
            }
            if (doc != null) {
                molecule = (Molecule)doc.getMainMoleculeGraph();

                int recCount = getRecordCount();
                int recCountEst = estimateNumRecords();
                // The count is taken after reading, so the record just read is left out: the first
                // of 10 records gives 0.0. An estimate of 0 gives 0.
                progress = recCountEst == 0 ? 0 : ((double)(recCount - 1)) / recCountEst;

            } else {
                molecule = null;
                progress = 1.0;
            }
        }

        public boolean hasNext() {
            // At the end, every call to hasNext closes the source again and ignores an
            // IOException.
            if (molecule == null && error == null) {
                try {
                    MDocSource.this.close();
                } catch (IOException e) {
                }
                return false;
            }
            return true;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Deprecated
        public Throwable getThrowable() {
            return error;
        }

        public double estimateProgress() {
            return progress;
        }
    }
}
