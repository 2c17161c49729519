UPDATE MediaInfos SET Online = 0
