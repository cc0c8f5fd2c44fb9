/*
 * Counts, for one alignment file, how many distinct read names splice exactly across each junction
 * listed in an annotation file, and writes one tab-separated "junction, count" line per junction.
 * main parses the arguments and fills the shared static valid_flags list, which getReadSupport
 * reads, so the flags must be set before any counting. getOutriggerJunctions collects the junction
 * tokens, then each one is queried against the indexed BAM.
 */
package big.liulab.scas;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class readJunctionMap {
	/**
	 * Whole SAM flag values accepted by getReadSupport; main clears and refills it on each run.
	 */
	static ArrayList<Integer> valid_flags=new ArrayList<Integer>();

	public static void main(String args[]) throws Exception {
		String pid=ManagementFactory.getRuntimeMXBean().getName();
		String bam_path=args[0];
		String cell_file=args[1];
		String junction_file=args[2];
		String outpath=args[3];
		String flag="";
		if(args.length>4) {
			flag=args[4];
		}else {
			flag="99,147,83,163";
		}
		String[] flags=flag.split(",");
		valid_flags.clear();
		for(String s:flags) {
			// Compared as the entire flag integer, so a read carrying any extra bit is rejected.
			valid_flags.add(Integer.parseInt(s));
		}
		System.out.println(new StringBuilder("Processing ").append(cell_file)
				.append("...(PID: ").append(pid).append(")").toString());
		SamReader reader=SamReaderFactory.makeDefault().open(
				new File(new StringBuilder(bam_path).append('/').append(cell_file).toString()));
		// The HashSet drops duplicate junctions, and its iteration order, and so the output line
		// order, is unspecified.
		HashSet<String> junctions=getOutriggerJunctions(junction_file);
		BufferedWriter bw=new BufferedWriter(new FileWriter(new StringBuilder(outpath)
				.append("/").append(cell_file).append(".rjm.txt").toString()));
		int total_count=0;
		int valid_count;
		for(String jc:junctions) {
			valid_count=getReadSupport(jc,reader);
			bw.write(new StringBuilder(jc).append("\t").append(valid_count).append("\n").toString());
			// A read name supporting several junctions adds to the total once per junction.
			total_count+=valid_count;
		}
		bw.close();
		reader.close();
		System.out.println(new StringBuilder().append(total_count)
				.append(" valid junction reads are obtained. ").append("Processing ")
				.append(cell_file).append(" Finish.").toString());
	}
	/**
	 * Get all junctions from the input junction annotation file.
	 */
	public static HashSet<String> getOutriggerJunctions(String file) throws Exception {
		HashSet<String> junctions=new HashSet<String>();
		BufferedReader br=new BufferedReader(new FileReader(file));
		String info=br.readLine();
		String[] jcs;
		while(info!=null) {
			// For "isoform1=junction:chr1:100-200@x" the tokens are "", "junction:chr1:100-200"
			// and "x", and only the middle one is kept.
			jcs=info.split("isoform[0-9]=|\\||@");
			for (String jc:jcs) {
				if (jc.matches("^junction:.*")) {
					junctions.add(jc);
				}
			}
			info=br.readLine();
		}
		br.close();
		return junctions;
	}
	/**
	 * Count the number of valid splicing junction reads.
	 * A read name supports the junction if its blocks (from reads with a valid flag)
	 * end exactly before the junction start, resume exactly after the junction end,
	 * and no block starts or ends inside the junction.
	 */
	public static int getReadSupport(String junction,SamReader reader) {
		HashSet<String> valid_seqname=new HashSet<String>();
		// "junction:chr1:100-200" yields [junction, chr1, 100, 200]; a chromosome name containing
		// ':' or '-' would shift these fields.
		String[] jc_info=junction.split(":|-");
		String chr=jc_info[1];
		String read_name=null;
		int start=Integer.parseInt(jc_info[2]);
		int end=Integer.parseInt(jc_info[3]);
		SAMRecordIterator reads=reader.query(chr,start,end,false);
		Hashtable<String,ArrayList<AlignmentBlock>> read_blocks=new Hashtable<String,ArrayList<AlignmentBlock>>();
		SAMRecord read;
		while(reads.hasNext()) {
			read=reads.next();
			read_name=read.getReadName();
			// Names are registered even when their flag is rejected, leaving empty block lists
			// that can never pass.
			if(!read_blocks.containsKey(read_name)) {
				read_blocks.put(read_name, new ArrayList<AlignmentBlock>());
			}
			if(valid_flags.contains(read.getFlags())) {
				for(AlignmentBlock block:read.getAlignmentBlocks()) {
					read_blocks.get(read_name).add(block);
				}
			}
		}
		// Rejected flags contribute nothing; the check below needs no reads from outside the
		// queried region.
		reads.close();
		boolean exact_left,exact_right,no_middle;
		for(String key:read_blocks.keySet()) {
			ArrayList<AlignmentBlock> blocks=read_blocks.get(key);
			no_middle=true;
			exact_left=exact_right=false;
			for(AlignmentBlock block:blocks) {
				int block_start=block.getReferenceStart();
				// The end is inclusive, so a block starting at 91 with length 9 ends at 99.
				int block_end=block.getReferenceStart()+block.getLength()-1;
				// For junction 100-200, a block ending at 99 and another starting at 201 qualify,
				// even when they come from different mates sharing one name.
				if(block_start==end+1){
					exact_right=true;
				}
				if(block_end==start-1) {
					exact_left=true;
				}
				if((block_start>=start&&block_start<=end)||(block_end>=start&&block_end<=end)) {
					no_middle=false;
				}
			}
			if(no_middle&&exact_left&&exact_right) {
				valid_seqname.add(key);
			}
		}
		return valid_seqname.size();
	}
}
