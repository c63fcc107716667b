package com.zentania.newsflash.common.converters;

import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.Map;

/**
 * Builds a converter from a converter block whose "type" ConverterFactory does not know.
 */
public interface IConverterFactory {
	/**
	 * converterData is the converter block itself. providerData is the provider it belongs to.
	 */
	ITextConverter getConverter(ApplicationContext context, ProviderData providerData, Map<String, Object> converterData);
}
