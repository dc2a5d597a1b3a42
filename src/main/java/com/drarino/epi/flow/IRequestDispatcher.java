/*
 * Contract for handling a request root element and returning a string result.
 */
package com.drarino.epi.flow;

import org.w3c.dom.Element;

interface IRequestDispatcher {
	String dispatch(Element rootElement);
}
