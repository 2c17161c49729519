DELETE FROM MtaAffinities
