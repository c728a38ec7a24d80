/*
 * Substitutes markers in text patterns: pattern evaluates each {expr} against a Configuration, and
 * pattern2 turns :{code}: markers into ? while adding the codes to the caller's list. Both run
 * through one private wrapper that sets var tags and doubled braces aside during the substitution.
 */
package com.zenriza.md.rdbms;

import com.zenriza.libraries.build.parser.sql.RemoveAndRestoreVarTags;
import com.zenriza.libraries.build.utils.ParsingUtils;
import com.zenriza.libraries.build.utils.StringUtils;
import com.stambia.md.Configuration;

import java.util.List;
import java.util.function.UnaryOperator;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class PatternUtil {
	
	private static final Logger logger = LogManager.getLogger(PatternUtil.class);
	
	private PatternUtil() {
		
	}
	
	public static String pattern(Configuration node, String pattern) {
		
		return pattern(pattern, p -> {
			String[] list = StringUtils.motifList(p, "\\{[^}]*\\}"); //$NON-NLS-1$

			for (String code : list) {
				Object evaluatedValue = null;
				try {
					evaluatedValue = node.evaluateMdString(code);
				} catch (XPathExpressionException e) {
					logger.error("Failed to evaluate pattern {}", code, e); //$NON-NLS-1$
				}
				// A null result, or a failed evaluation that was logged, becomes an empty string,
				// so the {expr} is removed rather than left in the text.
				Object value = evaluatedValue != null ? evaluatedValue : ""; //$NON-NLS-1$
				// The code is escaped before it goes into the regex, so its own special characters
				// match literally.
				p = StringUtils.replaceAll(p, "\\{" + ParsingUtils.replaceRegexpString(code) + "\\}", value.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			return p;
		});
	}
	
	private static String pattern(String pattern, UnaryOperator<String> patternFunction) {
		// A null or empty pattern is returned as is.
		if (pattern != null && !pattern.isEmpty()) {
			RemoveAndRestoreVarTags varTags = new RemoveAndRestoreVarTags(pattern);
			pattern = varTags.remove();
			// escaped braces are hidden behind markers while the pattern is processed
			String startAcc = "¤€€¤";
			String endAcc = "¤££¤";
			pattern = pattern.replace("{{", startAcc); //$NON-NLS-1$
			pattern = pattern.replace("}}", endAcc); //$NON-NLS-1$
			pattern = patternFunction.apply(pattern);
			pattern = varTags.restore(pattern);
			// Markers become single braces only after substitution and restore, so {{x}} yields a
			// literal {x}.
			pattern = pattern.replace(startAcc, "{"); //$NON-NLS-1$
			pattern = pattern.replace(endAcc, "}"); //$NON-NLS-1$
		}
		
		return pattern;
	}

	public static String pattern2(String pattern, List<String> codes) {
		return pattern(pattern, p -> {
			String[] list = StringUtils.motifList(p, ":\\{[^}]*\\}:"); //$NON-NLS-1$
			for (String code : list) {
				// Found codes are appended to the caller's list, and the next loop replaces every
				// entry in that list, including any it held before.
				codes.add(code.substring(1, code.length() - 1));
			}
			
			for (String code : codes) {
				// replace each code by a ? placeholder
				p = StringUtils.replaceAll(p, String.format(":\\{%s\\}:", ParsingUtils.replaceRegexpString(code)), "?"); //$NON-NLS-1$
			}
			
			return p;
		});
	}
}
