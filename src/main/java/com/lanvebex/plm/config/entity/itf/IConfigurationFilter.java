package com.lanvebex.plm.config.entity.itf;

/** A Product Configuration used as the filter an instance is statically mapped to. */
public interface IConfigurationFilter extends IProductConfiguration {
}
