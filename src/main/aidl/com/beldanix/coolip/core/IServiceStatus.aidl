package com.beldanix.coolip.core;

interface IServiceStatus {
}
