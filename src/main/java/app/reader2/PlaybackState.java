package app.reader2;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.captions.MediaItem2;
import app.captions.ResourceType;
import app.plan.ItemList;
import app.media.MediaRef;
import app.util3.StringUtils;

/**
 * Mutable state for one playback item; the getters create missing timing, segment and extras
 * objects on first access.
 */
public final class PlaybackState {
	
	
	public int flags;
	
	public ResourceType kind;
	
	public String title;
	
	public long order;
	
	public String label;
	
	public MediaRef sourceRef;
	
	public MediaItem2 primaryTiming;
	
	public ArrayList<MediaItem2> segments;
	
	public MediaItem2 auxTiming;
	
	public ItemList extras;
	
	// playback mode
	public PlaybackMode mode;

	public PlaybackState() {
		primaryTiming = null;
		segments = null;
		order = 0;
		auxTiming = null;
		mode = PlaybackMode.NONE;    // default
		extras = null;
		kind = ResourceType.ASSETS;
	}

	/**
	 * A comma selects French rules, so "1,5" gives 1.5 but "1,000" gives 1.0; otherwise UK rules
	 * apply. Unparsable text gives 0, parsing stops at the first invalid character, and a null str
	 * throws.
	 */
	public static double parseNumber(String str) {
		NumberFormat nf;
        
		// check for some symbols
		boolean use_comma = str.contains(",");
		
		// comma character is used
		if (use_comma) {
			nf = NumberFormat.getInstance(Locale.FRANCE);
			
		} else {
			nf = NumberFormat.getInstance(Locale.UK);
			
		}
		
		// return value
		double ret;
		
		// parse to number
		try {
			ret = nf.parse(str).doubleValue();
			
		} catch (ParseException e) {
			ret = 0;
			
		}
		return ret;
	}

	/**
	 * A source's timing takes precedence; without a source this never returns null, because an
	 * empty item is created and kept.
	 */
	public MediaItem2 getPrimaryTiming() {
		MediaItem2 ret;
		
		// timing value
		if (hasSource()) {
			ret = sourceRef.media;
			
		} else  if (primaryTiming != null) {
			ret = primaryTiming;
			
		} else {
			primaryTiming = new MediaItem2();
			ret = primaryTiming;
			
		}
		return ret;
	}

	public List<MediaItem2> getSegments() {
		if (segments == null) {
			segments = new ArrayList<>();
		}
		return segments;
	}

	public MediaItem2 getAuxTiming() {
		if (auxTiming == null) {
			auxTiming = new MediaItem2();
		}
		return auxTiming;
	}

	/**
	 * Logical playback length: segments or primary only.
	 */
	public long totalDuration() {
		long total = 0;
		
		// Segment timestamps are summed as durations, e.g. 2000 and 3000 give 5000. With no
		// segments and no named primary the result is 0.
		if (hasSegments()) {
			for(MediaItem2 segment : getSegments()) {
				total += segment.timestamp; // segment duration
			}
			
		} else if (hasPrimaryLabel()) {
			MediaItem2 primaryTiming = getPrimaryTiming();
			total = primaryTiming.timestamp;
			
		}
		return total;
	}

	public ItemList getExtras() {
		if (extras == null) {
			extras = new ItemList();
		}
		return extras;
	}

	/**
	 * Resolve effective playback duration.
	 */
	public long resolveDuration() {
		// playback duration
		long fallback;
		
		// order acts as an explicit floor; zero or negative means no floor is set.
		boolean wants_duration = isFloorUnset();
		long candidate;
		long safetyFloor;
		
		// With no floor, any media returns its measured length even if that is 0; only media-less
		// states get 5000.
		if(wants_duration) {
			
			// no segments and no primary label, so there is nothing to measure
			if(!hasSegments() && !hasPrimaryLabel()) {
				fallback = 5000; // use safety default
				
			} else {
				// it has media so it has a computed duration
				fallback = totalDuration();

			}
		} else {
			// With a floor, the result is the larger of the two, e.g. order 4000 and media 6000
			// give 6000.
			safetyFloor = order;
			candidate = totalDuration();
			
			// only will extend, never overrides explicit floor
			if(candidate > safetyFloor) {
				fallback = candidate; // extend
				
			} else {
				fallback = safetyFloor; // keep explicit
				
			}
		}
		return fallback;
	}
	
	public boolean hasPrimaryLabel() {
		boolean ret;
		MediaItem2 item;
		
		// Goes through getPrimaryTiming, so even this query may create and keep an empty
		// primaryTiming.
		item = getPrimaryTiming();
		ret = item != null && StringUtils.isNotBlank(item.fileName);
		
		return ret;
	}

	public boolean hasLabel() {
		boolean ret;
		
		// When segments exist, only the first segment's file name counts.
		if(hasSegments()) {
			MediaItem2 item = getSegments().get(0);
			ret = StringUtils.isNotBlank(item.fileName);
			
		} else if (hasPrimaryLabel()) {
			MediaItem2 item = getPrimaryTiming();
			ret = StringUtils.isNotBlank(item.fileName);
			
		} else {
			ret = false;
			
		}
		
		return ret;
	}

	public boolean hasSegments() {
		// Reads the field directly so a query does not allocate an empty list.
		return segments != null && !segments.isEmpty();
	}

	public boolean hasSource() {
		return sourceRef != null;
	}

	public boolean hasAuxLabel() {
		boolean ret;

		// Checks the field first so a query does not create auxTiming.
		if (auxTiming != null) {
			ret = StringUtils.isNotBlank(getAuxTiming().fileName);
			
		} else {
			ret = false;
			
		}
		
		return ret;
	}

	public boolean hasExtras() {
		return extras != null && !extras.isEmpty();
	}

	public boolean isFloorUnset() { 
		return order <= 0; 
	}

	/**
	 * The page's audio file is named but not on the device yet (selected marks a file that was
	 * found, downloaded or shipped in the assets).
	 */
	public boolean needsAudioDownload() {
		MediaItem2 audio = getPrimaryTiming();
		return StringUtils.isNotBlank(audio.fileName) && !audio.selected;
	}

	/** A timing file is named (label) but its timings are not loaded yet. */
	public boolean needsTimingDownload() {
		return StringUtils.isNotBlank(label) && !hasExtras();
	}

	/**
	 * The timing file as a playback entry of its own (its primary file is the timing file), so that
	 * it can be queued for download like an audio file.
	 */
	public PlaybackState getTimingSource() {
		PlaybackState source = new PlaybackState();
		source.flags = flags;
		source.kind = kind;
		source.primaryTiming = new MediaItem2();
		source.primaryTiming.fileName = label;
		return source;
	}
}
