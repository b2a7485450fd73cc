package com.lanvebex.plm.config.entity.itf;

public interface IConfigurationFilter {
}
