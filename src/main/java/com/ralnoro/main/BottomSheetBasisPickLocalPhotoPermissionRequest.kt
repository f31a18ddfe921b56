package com.ralnoro.main
