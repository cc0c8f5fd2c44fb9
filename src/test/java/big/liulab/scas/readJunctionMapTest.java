/*
 * Tests readJunctionMap end to end on a small BAM and an event file. run builds both in a
 * temporary folder, calls main and reads back the output lines, while the last test calls
 * getOutriggerJunctions directly.
 */
package big.liulab.scas;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class readJunctionMapTest {
	/**
	 * The two isoforms are split by "|" and their pieces by "@", giving three junctions and one
	 * exon.
	 */
	static final String EVENT="isoform1=junction:chr1:176-224:+|isoform2=junction:chr1:176-299:+"
			+ "@exon:chr1:225-250:+@junction:chr1:251-299:+";

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	File file(String name,String... lines) throws Exception {
		File f=new File(tmp.getRoot(),name);
		Files.write(f.toPath(),Arrays.asList(lines));
		return f;
	}

	/**
	 * Paired records get their mate on chr1 at their own start, and flag 0 records get no mate
	 * fields.
	 */
	static void add(SAMFileWriter writer,SAMFileHeader header,String name,int flag,int start,String cigar) {
		SAMRecord read=new SAMRecord(header);
		read.setReadName(name);
		read.setFlags(flag);
		read.setReferenceName("chr1");
		read.setAlignmentStart(start);
		read.setCigarString(cigar);
		read.setMappingQuality(60);
		if(read.getReadPairedFlag()) {
			read.setMateReferenceName("chr1");
			read.setMateAlignmentStart(start);
		}
		writer.addAlignment(read);
	}

	/** Writes cell.bam with its index and the event file, runs main and returns the output lines. */
	HashSet<String> run(String... flags) throws Exception {
		SAMFileHeader header=new SAMFileHeader();
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		header.addSequence(new SAMSequenceRecord("chr1",1000));
		// With presorted false the writer sorts the records itself, so the order of the add calls
		// does not matter.
		SAMFileWriter writer=new SAMFileWriterFactory().setCreateIndex(true)
				.makeBAMWriter(header,false,new File(tmp.getRoot(),"cell.bam"));
		// Intron 176-224: exons end at 175 and resume at 225.
		add(writer,header,"pair",99,126,"50M49N50M");
		// Both "pair" records skip 176-224: 126+50 ends at 175, and 150+26 also ends at 175.
		add(writer,header,"pair",147,150,"26M49N24M");
		add(writer,header,"mate_in_intron",99,126,"50M49N50M");
		add(writer,header,"mate_in_intron",147,150,"40M");
		add(writer,header,"unspliced",99,150,"100M");
		// Both flag 0 records span 176-224 (140+36 ends at 175), so counting flag 0 gives 2.
		add(writer,header,"single1",0,126,"50M49N50M");
		add(writer,header,"single2",0,140,"36M49N30M");
		writer.close();
		String dir=tmp.getRoot().getPath();
		// main takes the directory, the BAM name, the event file and the output folder; an
		// optional fifth argument follows.
		ArrayList<String> args=new ArrayList<String>(Arrays.asList(dir,"cell.bam",
				file("events.txt",EVENT).getPath(),tmp.newFolder("out").getPath()));
		args.addAll(Arrays.asList(flags));
		readJunctionMap.main(args.toArray(new String[0]));
		// The output is read into a set, so line order is not checked.
		return new HashSet<String>(Files.readAllLines(new File(dir,"out/cell.bam.rjm.txt").toPath()));
	}

	@Test
	public void defaultFlagsCountEachSupportingPairOnce() throws Exception {
		// The result is 1 although both "pair" records cross the intron, so the pair counts once;
		// no record skips 176-299 or 251-299.
		assertEquals(new HashSet<String>(Arrays.asList("junction:chr1:176-224:+\t1",
				"junction:chr1:176-299:+\t0","junction:chr1:251-299:+\t0")),run());
	}

	@Test
	public void fifthArgumentSetsTheFlagsThatCount() throws Exception {
		assertEquals(new HashSet<String>(Arrays.asList("junction:chr1:176-224:+\t2",
				"junction:chr1:176-299:+\t0","junction:chr1:251-299:+\t0")),run("0"));
	}

	@Test
	public void outriggerJunctionsAreTheDistinctJunctionPieces() throws Exception {
		// The header line adds no junction, exons are dropped, and the repeated 176-224 appears
		// once.
		File events=file("events.txt","event_id",EVENT,
				"isoform1=junction:chr1:176-224:+|isoform2=junction:chr1:500-600:-@exon:chr1:450-499:-");
		assertEquals(new HashSet<String>(Arrays.asList("junction:chr1:176-224:+","junction:chr1:176-299:+",
				"junction:chr1:251-299:+","junction:chr1:500-600:-")),
				readJunctionMap.getOutriggerJunctions(events.getPath()));
	}
}
