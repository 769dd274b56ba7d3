/*
 * Common base type for the comparators VideoComparatorFactory builds; declares no members.
 */
package com.sytatec.au.foundation.contentselection;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Comparator;

public abstract class VideoComparator<T> implements Comparator<UnifiedVideoDescriptor>
{

}
